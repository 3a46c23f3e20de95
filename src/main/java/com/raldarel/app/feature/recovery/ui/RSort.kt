package com.raldarel.app.feature.recovery.ui

/**
 * File-private, so these sort keys cannot be used outside this file.
 */
private enum class RSort { DATE, SIZE, NAME }
