package com.raldarel.app.feature.library.ui

/**
 * Private to this file, so no other file can use these sort keys.
 */
private enum class LSort { DATE, SIZE, NAME, TYPE }
