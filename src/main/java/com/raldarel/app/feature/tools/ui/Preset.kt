/*
 * Named presets, each pairing a frame height with a bitrate.
 */
package com.raldarel.app.feature.tools.ui

internal enum class Preset(
    val height: Int?,
    val bitrate: Int?,
) {
    HIGH(1080, 8_000_000),
    BALANCED(720, 3_500_000),
    SMALL(480, 1_200_000),
    /**
     * CUSTOM sets both values to null.
     */
    CUSTOM(null, null),
}
