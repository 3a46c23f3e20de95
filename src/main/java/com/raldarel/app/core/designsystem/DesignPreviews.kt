package com.raldarel.app.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection

// ── Visual-regression & layout previews ──────────────────────────────────────
// Renders the RaldaRel gallery through the app theme.

@Preview(name = "Gallery · Light · LTR", group = "visual")
@Composable
private fun LightLtr() = Gallery(dark = false)

@Preview(name = "Gallery · Dark · LTR", group = "visual")
@Composable
private fun DarkLtr() = Gallery(dark = true)

/**
 * RTL is checked in the light theme only.
 */
@Preview(name = "Gallery · Light · RTL", group = "visual")
@Composable
private fun LightRtl() = Gallery(dark = false, rtl = true)

@Preview(name = "Gallery · Small phone 360dp", group = "visual",
    widthDp = 320, heightDp = 640)
@Composable
private fun Small() = Gallery(dark = false)

@Preview(name = "Gallery · Tablet / large font", group = "visual",
    widthDp = 840, heightDp = 1200, fontScale = 1.3f)
@Composable
private fun Tablet() = Gallery(dark = false)

/** The shared theme + RTL switch. */
@Composable
private fun Gallery(dark: Boolean, rtl: Boolean = false) {
    val mode = if (dark) ThemeMode.DARK else ThemeMode.LIGHT
    RaldaRelTheme(mode) {
        // Provided inside RaldaRelTheme, so the gallery and its subtree are mirrored; rtl
        // defaults to false, giving LTR.
        CompositionLocalProvider(
            LocalLayoutDirection provides
                if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) { PreviewGallery.previewContent() }
    }
}
