package com.raldarel.app.feature.library.ui

import com.raldarel.app.core.storage.MediaItem

/** Large-file and blurry-photo stats for the cleanup screen. */
data class Stats(
    val large: Int,
    val largeBytes: Long,
    val blurry: List<MediaItem>,
)
