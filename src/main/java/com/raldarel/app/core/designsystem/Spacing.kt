/*
 * Fixed dp spacing steps from 4dp to 24dp, plus a 16dp horizontal gutter.
 */
package com.raldarel.app.core.designsystem

import androidx.compose.ui.unit.dp

// ── Spacing scale ─────────────────────────────────────────────────────────────
object Spacing {
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 24.dp
    /** Horizontal screen margin. */
    val gutter = 16.dp
}
