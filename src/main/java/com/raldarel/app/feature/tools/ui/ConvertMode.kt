package com.raldarel.app.feature.tools.ui

/**
 * Declaration order fixes ordinal values and the order values() returns.
 */
private enum class ConvertMode { REMUX, H264, HEVC }
