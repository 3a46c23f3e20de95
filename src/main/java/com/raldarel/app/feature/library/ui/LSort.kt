package com.raldarel.app.feature.library.ui

/** Sort keys of the library lists. */
internal enum class LSort { DATE, SIZE, NAME, TYPE }
