package com.raldarel.app.core.designsystem

import androidx.compose.ui.graphics.Color

/** RaldaRel color tokens, exposed as semantic roles. */
data class MsColors(
    val isDark: Boolean,
    val background: Color,
    val backgroundElevated: Color,
    val card: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,      // hints, de-emphasised actions
    val accent: Color,            // primary CTA / selected
    val accentPressed: Color,     // pressed
    val onAccent: Color,          // text on accent
    val lavender: Color,
    val security: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val divider: Color,
    val scrim: Color,
)
