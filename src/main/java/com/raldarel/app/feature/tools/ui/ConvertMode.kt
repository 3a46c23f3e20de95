/*
 * Lists the three conversion choices, visible only inside this module.
 */
package com.raldarel.app.feature.tools.ui

internal enum class ConvertMode { REMUX, H264, HEVC }
