package com.raldarel.app.core.storage

/** نوع الوسائط المكتشف. */
enum class MediaKind { IMAGE, VIDEO, AUDIO }
