/*
 * Holds fixed corner radii in dp, one per component kind, as a single shared object.
 */
package com.raldarel.app.core.designsystem

import androidx.compose.ui.unit.dp

// ── Component → corner-radius map ─────────────────────────────────────────────
object Radii {
    /**
     * Only sheets round more than main cards.
     */
    val mainCard = 24.dp
    val secondaryCard = 18.dp
    val button = 18.dp
    val sheet = 28.dp
    val input = 14.dp
    val chip = 12.dp
}
