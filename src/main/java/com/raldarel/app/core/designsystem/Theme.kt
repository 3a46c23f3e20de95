/*
 * Builds the app theme from a ThemeMode: the choice picks the light or dark MsColors palette,
 * which is mapped onto a Material 3 color scheme and also published through LocalMsColors. A
 * reduced-motion flag is derived from the caller's switch and the system animator duration scale,
 * then published through LocalReducedMotion. Typography is the Material default with heavier
 * weights on three styles. Code that reads these locals outside RaldaRelTheme gets their defaults:
 * the light palette and reduced motion off.
 */
package com.raldarel.app.core.designsystem

import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

/** The current theme's colour roles; read through [Ms.colors]. */
val LocalMsColors = staticCompositionLocalOf { LightMsColors }

/** True when motion should be cut short (settings switch or system animations off). */
val LocalReducedMotion = staticCompositionLocalOf { false }

/** Light palette; the background and accent match R.color.ms_background and ms_brand_blue. */
val LightMsColors = MsColors(
    isDark = false,
    background = Color(0xFFF7F7FB),
    backgroundElevated = Color(0xFFFFFFFF),
    card = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF1C1B22),
    textSecondary = Color(0xFF5E5C6B),
    textTertiary = Color(0xFF9B99A8),
    accent = Color(0xFF594BEC),
    accentPressed = Color(0xFF4638D4),
    onAccent = Color.White,
    lavender = Color(0xFF8B7CF6),
    security = Color(0xFF0F9D8A),
    success = Color(0xFF2E9E50),
    warning = Color(0xFFE8920C),
    error = Color(0xFFE5484D),
    divider = Color(0xFFE4E3EC),
    scrim = Color(0x66000000),
)

/**
 * Dark palette with the same roles as LightMsColors; its scrim is more opaque (alpha 0x99 versus
 * 0x66).
 */
val DarkMsColors = MsColors(
    isDark = true,
    background = Color(0xFF0F0F14),
    backgroundElevated = Color(0xFF1A1A22),
    card = Color(0xFF1D1C25),
    textPrimary = Color(0xFFF2F1F7),
    textSecondary = Color(0xFFA9A7B6),
    textTertiary = Color(0xFF6F6D7C),
    accent = Color(0xFF7C70F5),
    accentPressed = Color(0xFF6558E6),
    onAccent = Color.White,
    lavender = Color(0xFFB2A7FF),
    security = Color(0xFF3CC8B4),
    success = Color(0xFF4CC46C),
    warning = Color(0xFFF5B03D),
    error = Color(0xFFFF6B6E),
    divider = Color(0xFF2B2A35),
    scrim = Color(0x99000000),
)

/**
 * Starts from Material's default Typography and copies it, changing only the font weight of three
 * styles; sizes and line heights stay as the defaults.
 */
private val MsTypography = Typography().run {
    copy(
        headlineLarge = headlineLarge.copy(fontWeight = FontWeight.Bold),
        titleLarge = titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * The app theme: [theme] picks the palette (SYSTEM follows the device). Motion is reduced when
 * [reduceMotion] (the settings switch) is on or the system animator duration scale is 0.
 */
@Composable
fun RaldaRelTheme(
    theme: ThemeMode,
    reduceMotion: Boolean = false,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads isSystemInDarkTheme during composition, so the palette follows the device
    // setting while the theme is shown.
    val dark = when (theme) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val c = if (dark) DarkMsColors else LightMsColors
    val resolver = LocalContext.current.contentResolver
    // The scale defaults to 1f when the setting is absent, and only an exact 0f counts as
    // animations off, so a 0.5x scale still animates.
    val animationsOff = Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    // Both branches map the same palette roles onto the same Material slots, so Material
    // components match MsColors; only the unmapped slots differ, coming from the dark or light
    // base scheme.
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.accent, onPrimary = c.onAccent, secondary = c.lavender, background = c.background,
            onBackground = c.textPrimary, surface = c.card, onSurface = c.textPrimary,
            onSurfaceVariant = c.textSecondary, surfaceContainerHigh = c.backgroundElevated,
            error = c.error, outlineVariant = c.divider, scrim = c.scrim,
        )
    } else {
        lightColorScheme(
            primary = c.accent, onPrimary = c.onAccent, secondary = c.lavender, background = c.background,
            onBackground = c.textPrimary, surface = c.card, onSurface = c.textPrimary,
            onSurfaceVariant = c.textSecondary, surfaceContainerHigh = c.backgroundElevated,
            error = c.error, outlineVariant = c.divider, scrim = c.scrim,
        )
    }
    // Motion counts as reduced when either the caller's switch or the system setting turns it off.
    CompositionLocalProvider(
        LocalMsColors provides c,
        LocalReducedMotion provides (reduceMotion || animationsOff),
    ) {
        MaterialTheme(colorScheme = scheme, typography = MsTypography, content = content)
    }
}

/** Preview wrapper: the light theme. */
@Composable
fun MsPreview(content: @Composable () -> Unit) = RaldaRelTheme(ThemeMode.LIGHT, content = content)
