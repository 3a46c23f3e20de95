package com.raldarel.app.feature.settings.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsSection
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.MsSwitch
import kotlinx.coroutines.launch

// ── Sub-page router ────────────────────────────────────────────────────────────

@Composable
fun SettingsPage(page: String, back: () -> Unit, go: (String) -> Unit) {
    // Any page name not listed here calls back() instead of rendering a page.
    when (page) {
        "appearance" -> AppearancePage(back)
        "permissions" -> PermissionsPage(back)
        "notifications" -> NotificationsPage(back)
        "privacy_policy" -> TextPage(R.string.settings_privacy_policy, back, listOf(
            R.string.pp_summary_t to R.string.pp_summary_b,
            R.string.pp_local_t to R.string.pp_local_b,
            R.string.pp_ads_t to R.string.pp_ads_b,
            R.string.pp_network_t to R.string.pp_network_b,
            R.string.pp_permissions_t to R.string.pp_permissions_b,
            R.string.pp_retention_t to R.string.pp_retention_b,
            R.string.pp_children_t to R.string.pp_children_b
        )) {
            Column {
            }
        }
        "licenses" -> LicensesPage(back)
        "about" -> AboutPage(back, go)
        "help" -> TextPage(R.string.settings_help, back, listOf(
            R.string.faq_recover_q to R.string.faq_recover_a,
            R.string.faq_deleted_q to R.string.faq_deleted_a,
            R.string.faq_download_q to R.string.faq_download_a,
            R.string.faq_vault_q to R.string.faq_vault_a,
            R.string.faq_forgot_q to R.string.faq_forgot_a,
            R.string.faq_phone_q to R.string.faq_phone_a,
            R.string.faq_ads_q to R.string.faq_ads_a,
            R.string.faq_tools_q to R.string.faq_tools_a,
            R.string.faq_partial_q to R.string.faq_partial_a
        ))
        "privacy" -> PrivacyPage(back, go)
        "storage" -> StoragePage(back, go)
        else -> back()
    }
}

// ── Appearance (language, theme, accessibility) ─────────────────────────────

@Composable
private fun AppearancePage(back: () -> Unit) {
    val c = LocalAppContainer.current
    // Writes launched here are cancelled if this page leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // AppSettings() defaults are shown until the store emits, so the first frame can show the
    // wrong theme or switch state.
    val s by c.settings.settings.collectAsState(AppSettings())
    // Currently applied app locales, or null when none is set.
    val current: String? = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifEmpty { null }

    MsScreen(stringResource(R.string.settings_appearance), back) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(Spacing.m), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            MsSection(stringResource(R.string.settings_language)) {
                @Composable
                fun lang(label: String, tag: String?) {
                    val lang = tag
                    // A null tag sets the empty locale list, which clears the per-app override so
                    // the app follows the system language. Any other tag replaces the whole app
                    // locale list with that one tag.
                    MsRow(label, onClick = { AppCompatDelegate.setApplicationLocales(if (lang == null) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(lang)) },
                        trailing = {
                            if (if (lang == null) current == null else current == lang)
                                Icon(Icons.Outlined.Check, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = Spacing.m).size(18.dp))
                        })
                }
                // Null stands for following the system language, not a specific tag.
                lang(stringResource(R.string.language_system), null)
                lang("English", "en")
                lang("Español", "es")
                lang("Deutsch", "de")
                lang("Français", "fr")
                lang("Português (Brasil)", "pt-BR")
                lang("Italiano", "it")
                lang("中文(简体)", "zh-CN")
                lang("日本語", "ja")
                lang("한국어", "ko")
                lang("Русский", "ru")
                lang("हिन्दी", "hi")
                lang("Türkçe", "tr")
                lang("العربية", "ar")
            }
            MsSection(stringResource(R.string.settings_theme)) {
                @Composable
                fun theme(label: String, v: String) {
                    // The check follows s.theme from the store, not the click, so it moves only
                    // after setTheme persists and the flow emits.
                    MsRow(label,
                        onClick = { scope.launch { c.settings.setTheme(v) } },
                        trailing = {
                            if (s.theme == v) Icon(Icons.Outlined.Check, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = Spacing.m).size(18.dp))
                        })
                }
                // These value strings must match what s.theme holds, or no row shows a check.
                theme(stringResource(R.string.theme_light), "light")
                theme(stringResource(R.string.theme_dark), "dark")
                theme(stringResource(R.string.theme_black), "black")
                theme(stringResource(R.string.theme_system), "system")
            }
            MsSection(stringResource(R.string.settings_accessibility)) {
                // The switch shows the stored value, so a toggle shows only after setReduceMotion
                // persists it.
                MsRow(stringResource(R.string.a11y_reduce_motion), subtitle = stringResource(R.string.a11y_reduce_motion_desc),
                    trailing = { MsSwitch(s.reduceMotion) { on -> scope.launch { c.settings.setReduceMotion(on) } } })
            }
        }
    }
}
