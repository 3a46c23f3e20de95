package com.raldarel.app.feature.tools.ui

/**
 * File-private, so other files in this package cannot reference it.
 */
private enum class AudioFormat { M4A, WAV }
