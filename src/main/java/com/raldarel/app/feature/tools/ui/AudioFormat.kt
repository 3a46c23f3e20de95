package com.raldarel.app.feature.tools.ui

/**
 * Internal, so the tool screens in this package can use it.
 */
internal enum class AudioFormat { M4A, WAV }
