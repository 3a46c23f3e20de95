/*
 * Builds the settings area in Compose. It has a hub list whose rows navigate by route strings, a
 * router that maps a page name to one sub-page, the sub-pages themselves and the operation history
 * screen. Every page reads shared services from the container supplied through LocalAppContainer,
 * and most observe the settings flow with AppSettings() as the first value, so the first frame
 * shows defaults until stored values arrive. Changes go out through setters launched in a
 * coroutine and come back only through that flow, while locale changes go straight to
 * AppCompatDelegate. Permission and push state are not observed as flows, so pages re-read them on
 * resume and after each permission result.
 */
package com.raldarel.app.feature.settings.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Brightness6
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.SdStorage
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.raldarel.app.AppContainer
import com.raldarel.app.BuildConfig
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsDivider
import com.raldarel.app.core.designsystem.MsLanguageRow
import com.raldarel.app.core.designsystem.MsListItem
import com.raldarel.app.core.designsystem.MsPreview
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.MsSection
import com.raldarel.app.core.designsystem.MsSettingRow
import com.raldarel.app.core.designsystem.MsSettingToggle
import com.raldarel.app.core.designsystem.MsSwitch
import com.raldarel.app.core.designsystem.MsText
import com.raldarel.app.core.designsystem.PillButton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.ThemeMode
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.core.remoteconfig.PublisherContactCard
import com.raldarel.app.core.ui.OnResume
import com.raldarel.app.core.ui.findActivity
import com.raldarel.app.core.ui.openAppSettings
import com.raldarel.app.core.update.UpdateSheet
import com.raldarel.app.feature.downloads.ui.applyDownloadNotifications
import com.raldarel.app.feature.downloads.ui.applyWifiOnly
import com.raldarel.app.core.update.WhatsNewSheet
import com.raldarel.app.feature.onboarding.AppMark
import com.raldarel.app.navigation.Routes
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Language tags offered by the hub's language row and by the grouped language list; entries are
 * BCP 47 tags, so "pt-BR" carries a region while the others are bare languages. The per-row
 * AppearancePage keeps its own hard-coded list and does not read this one.
 */
val SUPPORTED_LANGUAGES = listOf("en", "ar", "es", "fr", "pt-BR", "de", "hi")

// Third-party components and their licences.
private val LIBS = listOf(
    Lib("yt-dlp", "Unlicense", "https://github.com/yt-dlp/yt-dlp/blob/master/LICENSE"),
    Lib("yt-dlp EJS", "Unlicense / MIT / ISC", "https://github.com/yt-dlp/ejs"),
    Lib("Chaquopy", "MIT License", "https://github.com/chaquo/chaquopy/blob/master/LICENSE.txt"),
    Lib("CPython", "Python Software Foundation License", "https://docs.python.org/3/license.html"),
    Lib("QuickJS-KT / QuickJS", "Apache License 2.0 / MIT License", "https://github.com/dokar3/quickjs-kt"),
    Lib("certifi", "Mozilla Public License 2.0", "https://github.com/certifi/python-certifi/blob/master/LICENSE"),
    Lib("Firebase Cloud Messaging", "Apache License 2.0", "https://github.com/firebase/firebase-android-sdk/blob/master/LICENSE"),
    Lib("AndroidX (Core, AppCompat, Activity, Lifecycle, Navigation, Room, DataStore, WorkManager, Biometric, ExifInterface, DocumentFile)", "Apache License 2.0", "https://developer.android.com/jetpack/androidx"),
    Lib("Jetpack Compose & Material 3", "Apache License 2.0", "https://developer.android.com/jetpack/compose"),
    Lib("AndroidX Media3 (ExoPlayer, Transformer, Effect, UI)", "Apache License 2.0", "https://github.com/androidx/media"),
    Lib("Kotlin, kotlinx.coroutines, kotlinx.serialization", "Apache License 2.0", "https://kotlinlang.org"),
    Lib("OkHttp", "Apache License 2.0", "https://square.github.io/okhttp/"),
    Lib("Coil", "Apache License 2.0", "https://coil-kt.github.io/coil/"),
    Lib("Bouncy Castle (Argon2id)", "MIT-style Bouncy Castle Licence", "https://www.bouncycastle.org/licence.html"),
    Lib("Google Mobile Ads SDK", "Google APIs Terms of Service / Mobile Ads SDK License", "https://developers.google.com/admob/terms"),
    Lib("Google User Messaging Platform", "Google APIs Terms of Service", "https://developers.google.com/admob/android/privacy"),
    Lib("Material Symbols / Icons", "Apache License 2.0", "https://fonts.google.com/icons"),
)

/**
 * One licence entry: the display name and licence text are shown as a card, and url is parsed and
 * opened with ACTION_VIEW when that card is tapped.
 */
data class Lib(val name: String, val license: String, val url: String)

// ── Settings hub ─────────────────────────────────────────────────────────────
@Composable
fun SettingsScreen(back: () -> Unit, go: (String) -> Unit) {
    // The container is a composition local, so this screen depends on a provider higher in the
    // tree, including in the preview at the end of the file.
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flow starts from AppSettings(), so every toggle briefly shows its default until the
    // stored settings emit; a toggle's new value appears only after the setter's write comes back
    // through this flow.
    val settings by container.settings.settings.collectAsState(initial = AppSettings())
    // Collected without an initial value, so this must be a state-holding flow; it decides below
    // whether the ad privacy row exists at all.
    val privacyRequired by container.ads.privacyOptionsRequired.collectAsState()
    // Sheet flags live in plain remember, so they reset to false when this composable leaves the
    // composition or the activity is recreated.
    var updateSheet by remember { mutableStateOf(false) }
    var whatsNew by remember { mutableStateOf(false) }
    val tint = Ms.colors.accent
    MsScreen(title = stringResource(R.string.settings_title), onBack = back) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(Spacing.m)) {
            // first = true marks the opening section so MsSection can style the top header
            // differently from later ones.
            item { MsSection(title = stringResource(R.string.settings_general), first = true) }
            // Shows the default locale's language name, falling back to "English" when that name
            // is empty. The chosen tag is applied through AppCompat, so the row's label follows
            // once the locale itself changes.
            item { MsLanguageRow(value = Locale.getDefault().displayLanguage.ifEmpty { "English" }, languages = SUPPORTED_LANGUAGES) { languageTag -> AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageTag)) } }
            // Divider separating the language row from the navigation rows that follow.
            item { MsDivider() }
            item {
                // The onClick lambda is remembered against go, so the row gets the same lambda
                // instance across recompositions as long as the navigation callback does not
                // change.
                MsRow(
                    title = stringResource(R.string.settings_appearance),
                    subtitle = stringResource(R.string.settings_appearance_sub),
                    icon = Icons.Outlined.Brightness6,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("appearance")) } },
                )
            }
            // Opens the notifications sub-page; the route string must match a branch name in
            // SettingsPage or the router just goes back.
            item {
                MsRow(
                    title = stringResource(R.string.settings_notifications),
                    icon = Icons.Outlined.Notifications,
                    tint = tint,
                    onClick = remember(go) { { go(Routes.settings("notifications")) } },
                )
            }
            // Shared helper row; it routes to the "permissions" sub-page.
            item { permissionsRow(tint, go) }
            // Writing happens in the composable's scope; the switch follows the stored value, not
            // the tap, so a failed write leaves it unchanged.
            item { MsSettingToggle(stringResource(R.string.settings_app_lock), value = settings.appLockEnabled) { enabled -> scope.launch { container.settings.setAppLock(enabled) } } }
            // The timeout row exists only while app lock is on. Each tap steps 0 → 15 → 30 → 0
            // seconds; any other stored value, for example 60, is labelled as 30 seconds and the
            // next tap sets 0 because it is neither 0 nor 15.
            if (settings.appLockEnabled) item { MsSettingRow(stringResource(R.string.settings_lock_timeout), value = when (settings.autoLockSeconds) { 0 -> stringResource(R.string.vault_auto_lock_immediately); 15 -> pluralStringResource(R.plurals.vault_auto_lock_after_seconds, 15, 15); else -> pluralStringResource(R.plurals.vault_auto_lock_after_seconds, 30, 30) }, onClick = { scope.launch { container.settings.setAutoLockSeconds(if (settings.autoLockSeconds == 0) 15 else if (settings.autoLockSeconds == 15) 30 else 0) } }) }
            // Stores whether deletions ask for confirmation; the value comes back through the
            // settings flow.
            item { MsSettingToggle(stringResource(R.string.settings_confirm_delete), value = settings.confirmBeforeDelete) { enabled -> scope.launch { container.settings.setConfirmBeforeDelete(enabled) } } }
            // Stores the persistent-notification preference in the same way as the other toggles.
            item { MsSettingToggle(stringResource(R.string.settings_remove_persistent), value = settings.removePersistentNotification) { enabled -> scope.launch { container.settings.setRemovePersistentNotification(enabled) } } }
            // Writes the same downloadNotifications field that the notifications sub-page shows,
            // so both screens stay in step through the flow.
            item { MsSettingToggle(stringResource(R.string.dl_notifications), value = settings.downloadNotifications) { enabled -> scope.launch { container.settings.setDownloadNotifications(enabled) } } }

            // Privacy section: privacy page, vault settings, optional ad privacy, reports and
            // data-related rows.
            item { MsSection(title = stringResource(R.string.settings_privacy)) }
            // Shared helper row leading to the "privacy" sub-page.
            item { privacyRow(tint, go) }
            // Opens the vault settings route directly rather than a settings sub-page.
            item { vaultSettingsRow(tint, go) }
            // Built only while consent options are required; the item disappears from the list as
            // soon as the flag turns false.
            if (privacyRequired) {
                // The privacy form needs an Activity; when the context does not resolve to one,
                // findActivity yields null and the tap does nothing.
                item { MsSettingRow(stringResource(R.string.settings_ad_privacy), onClick = { context.findActivity()?.let { container.ads.showPrivacyOptions(it) } }) }
            }
            // Crash reporting preference, stored through the settings setter like the other
            // toggles.
            item { MsSettingToggle(stringResource(R.string.settings_crash_reports), value = settings.crashReporting) { enabled -> scope.launch { container.settings.setCrashReporting(enabled) } } }
            // Root warning preference; the value is only stored here and shown back from the flow.
            item { MsSettingToggle(stringResource(R.string.settings_rootwarn_label), value = settings.rootWarning) { enabled -> scope.launch { container.settings.setRootWarning(enabled) } } }
            // Uses the same "permissions" sub-page as the permissions row above.
            item { MsSettingRow(stringResource(R.string.settings_connected_apps), onClick = { go(Routes.settings("permissions")) }) }
            // Goes to a top-level route constant, not through Routes.settings.
            item { MsSettingRow(stringResource(R.string.vault_backup), onClick = { go(Routes.VAULT_BACKUP) }) }
            // Download destination is handled by the download settings route, outside this router.
            item { MsSettingRow(stringResource(R.string.dl_destination), onClick = { go(Routes.DOWNLOAD_SETTINGS) }) }
            // History opens the HistoryScreen defined at the end of this file through the
            // "history" route.
            item { historyRow(tint, go) }

            // Storage section with the cache row that leads to StoragePage.
            item { MsSection(title = stringResource(R.string.settings_storage)) }
            // Helper row routing to the "storage" sub-page.
            item { cacheRow(tint, go) }

            // About section: version, update sheets and the static pages.
            item { MsSection(title = stringResource(R.string.settings_about)) }
            // Version row shows BuildConfig.VERSION_NAME; its click does nothing and the chevron
            // is hidden so it does not look tappable.
            item { MsListItem(headline = stringResource(R.string.about_version), supporting = BuildConfig.VERSION_NAME, showChevron = false, onClick = {}) }
            // Only sets a flag; the sheet itself is composed after MsScreen so it overlays the
            // whole screen.
            item { MsSettingRow(stringResource(R.string.update_check), onClick = { updateSheet = true }) }
            // Same pattern as the update row, driving the what's-new sheet.
            item { MsSettingRow(stringResource(R.string.update_whats_new), onClick = { whatsNew = true }) }
            // Source code, licences and third-party notices all open the "licenses" page.
            item { MsSettingRow(stringResource(R.string.settings_source_code), onClick = { go(Routes.settings("licenses")) }) }
            item { MsSettingRow(stringResource(R.string.settings_licenses), onClick = { go(Routes.settings("licenses")) }) }
            // The terms row below reuses this "privacy_policy" page, and the fair-use row opens
            // "help".
            item { MsSettingRow(stringResource(R.string.settings_privacy_policy), onClick = { go(Routes.settings("privacy_policy")) }) }
            item { MsSettingRow(stringResource(R.string.settings_fair_use), onClick = { go(Routes.settings("help")) }) }
            item { MsSettingRow(stringResource(R.string.settings_terms), onClick = { go(Routes.settings("privacy_policy")) }) }
            item { MsSettingRow(stringResource(R.string.settings_third_party_notices), onClick = { go(Routes.settings("licenses")) }) }
            // About and help rows come from the helper functions further down.
            item { aboutRow(tint, go) }
            item { helpRow(tint, go) }
            // Diagnostics sub-page builds a device report the user can copy or mail.
            item { MsSettingRow(stringResource(R.string.settings_diagnostics), onClick = { go(Routes.settings("diagnostics")) }) }
        }
    }
    // The dismiss callback clears the flag, which removes the sheet on the next recomposition.
    if (updateSheet) UpdateSheet({ updateSheet = false })
    // Trailing-lambda form of the same dismiss pattern as the update sheet.
    if (whatsNew) WhatsNewSheet { whatsNew = false }
}

/**
 * Destination row: fixed value text, tapping goes to the download settings route.
 */
@Composable
private fun destinationRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.dl_destination), stringResource(R.string.dl_destination_value),
        Icons.Outlined.Folder, tint, onClick = { onNavigate("downloads/settings") })
}

// Switch rows pass the sixth MsRow flag explicitly as false.
@Composable
private fun wifiOnlyRow(tint: Color, scope: CoroutineScope, container: AppContainer, state: State<AppSettings>) {
    // The switch reads wifiOnly from the passed State on each composition and hands a change to
    // applyWifiOnly in the given scope, so it moves only when the settings emit.
    MsRow(stringResource(R.string.dl_wifi_only_default), null, Icons.Outlined.Wifi, tint, null, false, trailing = {
        Switch(checked = state.value.wifiOnly,
            onCheckedChange = { v -> scope.launch { applyWifiOnly(container, v) } })
    })
}

/**
 * Shows the concurrency value inside the title string and opens download settings on tap.
 */
@Composable
private fun concurrencyRow(tint: Color, onNavigate: (String) -> Unit, state: State<AppSettings>) {
    MsRow(stringResource(R.string.dl_concurrency, state.value.downloadConcurrency),
        icon = Icons.Outlined.Tune, tint = tint, onClick = { onNavigate("downloads/settings") })
}

@Composable
private fun notificationsRow(tint: Color, scope: CoroutineScope, container: AppContainer, state: State<AppSettings>) {
    // Same shape as the Wi-Fi row, but the change goes through applyDownloadNotifications.
    MsRow(stringResource(R.string.dl_notifications), null, Icons.Outlined.Notifications, tint, null, false, trailing = {
        Switch(checked = state.value.downloadNotifications,
            onCheckedChange = { v -> scope.launch { applyDownloadNotifications(container, v) } })
    })
}

/**
 * Vault authentication row; opens vault settings.
 */
@Composable
private fun vaultSettingsRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.settings2_vault_auth), icon = Icons.Outlined.Lock, tint = tint,
        onClick = { onNavigate("vault/settings") })
}

/**
 * Biometric row; also opens the vault settings route.
 */
@Composable
private fun biometricRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.vault_biometric_unlock), icon = Icons.Outlined.Fingerprint, tint = tint,
        onClick = { onNavigate("vault/settings") })
}

/**
 * Auto-lock row; also routed to vault settings.
 */
@Composable
private fun autoLockRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.vault_auto_lock), icon = Icons.Outlined.Timer, tint = tint,
        onClick = { onNavigate("vault/settings") })
}

/**
 * Backup row; opens the vault backup route.
 */
@Composable
private fun backupRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.vault_backup), icon = Icons.Outlined.Backup, tint = tint,
        onClick = { onNavigate("vault/backup") })
}

/**
 * Privacy row with subtitle, routed through Routes.settings("privacy").
 */
@Composable
private fun privacyRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.settings_privacy),
        subtitle = stringResource(R.string.settings_privacy_sub), icon = Icons.Outlined.Security,
        tint = tint, onClick = { onNavigate(Routes.settings("privacy")) })
}

/**
 * Ad privacy row needing an Activity, resolved from the context at tap time.
 */
@Composable
private fun adPrivacyRow(tint: Color, ctx: Context, c: AppContainer) {
    MsRow(
        stringResource(R.string.settings_ad_privacy),
        icon = Icons.Outlined.PrivacyTip,
        tint = tint,
        onClick = { ctx.findActivity()?.let { c.ads.showPrivacyOptions(it) } },
    )
}

/**
 * Privacy policy row routed to the "privacy_policy" text page.
 */
@Composable
private fun privacyPolicyRow(tint: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_privacy_policy),
        icon = Icons.Outlined.Description,
        tint = tint,
        onClick = { go(Routes.settings("privacy_policy")) },
    )
}

/**
 * Analytics row going to the library analytics route.
 */
@Composable
private fun analyticsRow(tint: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.lib_analytics),
        icon = Icons.Outlined.SdStorage,
        tint = tint,
        onClick = { go("library/analytics") },
    )
}

/**
 * Cache row: leads to StoragePage, where the cache folders are cleared.
 */
@Composable
private fun cacheRow(tint: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.lib_cache),
        icon = Icons.Outlined.DeleteSweep,
        tint = tint,
        onClick = { go(Routes.settings("storage")) },
    )
}

/**
 * Media management row going to Routes.library().
 */
@Composable
private fun mediaManagementRow(tint: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings2_media_management),
        icon = Icons.Outlined.PhotoLibrary,
        tint = tint,
        onClick = { go(Routes.library()) },
    )
}

/**
 * Permissions row; the route name matches the "permissions" branch of SettingsPage.
 */
@Composable
private fun permissionsRow(tint: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_permissions),
        icon = Icons.Outlined.Tune,
        tint = tint,
        onClick = { go(Routes.settings("permissions")) },
    )
}

/**
 * Takes the MutableState itself so the row can raise the caller's sheet flag.
 */
@Composable
private fun updateCheckRow(tint: Color, updateSheet: MutableState<Boolean>) {
    MsRow(
        stringResource(R.string.update_check),
        icon = Icons.Outlined.SystemUpdate,
        tint = tint,
        onClick = { updateSheet.value = true },
    )
}

/**
 * Same pattern as the update row for the what's-new flag.
 */
@Composable
private fun whatsNewRow(tint: Color, whatsNew: MutableState<Boolean>) {
    MsRow(
        stringResource(R.string.update_whats_new),
        icon = Icons.Outlined.NewReleases,
        tint = tint,
        onClick = { whatsNew.value = true },
    )
}

/**
 * About row routed to AboutPage.
 */
@Composable
private fun aboutRow(tint: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_about),
        icon = Icons.Outlined.Info,
        tint = tint,
        onClick = { go(Routes.settings("about")) },
    )
}

/**
 * Help row routed to the FAQ text page.
 */
@Composable
private fun helpRow(tint: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_help),
        icon = Icons.Outlined.HelpOutline,
        tint = tint,
        onClick = { go(Routes.settings("help")) },
    )
}

/**
 * History row; the route is a plain string rather than a Routes helper.
 */
@Composable
private fun historyRow(tint: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_history),
        icon = Icons.Outlined.History,
        tint = tint,
        onClick = { go("history") },
    )
}

// ── Sub-page router ────────────────────────────────────────────────────────────

@Composable
fun SettingsPage(page: String, back: () -> Unit, go: (String) -> Unit) {
    // Any page name not listed here goes back instead of rendering a page.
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
            // The privacy policy page passes this column as TextPage's footer, so the publisher
            // contact card appears as the last lazy item after the policy sections.
            Column {
                PublisherContactCard()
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
        "diagnostics" -> DiagnosticsPage(back)
        else -> LaunchedEffect(page) { back() }
    }
}

// ── Appearance (language, theme, accessibility) ─────────────────────────────

@Composable
private fun AppearancePage(back: () -> Unit) {
    // Container, scope and settings as on the hub; the theme check marks follow s.theme.
    val c = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val s by c.settings.settings.collectAsState(AppSettings())
    // Currently applied app locales, or null when none is set.
    val current: String? = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifEmpty { null }

    // A scrolling Column holds all three sections, so every language row is composed at once.
    MsScreen(stringResource(R.string.settings_appearance), back) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(Spacing.m), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            // Language section; rows are built by the local lang helper below.
            MsSection(stringResource(R.string.settings_language)) {
                // Local composable so each language row shares the same click and check-mark
                // logic.
                @Composable
                fun lang(label: String, tag: String?) {
                    // A null tag applies the empty locale list, which hands language choice back
                    // to the system; any other tag applies a one-tag list. The check compares
                    // whole strings: null matches only when no app locale is set, and "pt-BR"
                    // matches only a current value of exactly "pt-BR". Because current is read
                    // during composition, the mark moves once the locale change recomposes the
                    // page.
                    MsRow(label, onClick = { AppCompatDelegate.setApplicationLocales(if (tag == null) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag)) },
                        trailing = {
                            if (if (tag == null) current == null else current == tag)
                                Icon(Icons.Outlined.Check, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = Spacing.m).size(18.dp))
                        })
                }
                // The system entry comes first and uses a null tag.
                lang(stringResource(R.string.settings_language_system), null)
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
            // Theme section; each row writes a ThemeMode and checks the one held in settings.
            MsSection(stringResource(R.string.settings_theme)) {
                @Composable
                fun theme(label: String, v: ThemeMode) {
                    // setTheme runs in a coroutine, so the check mark moves only when the settings
                    // flow emits the new theme.
                    MsRow(label,
                        onClick = { scope.launch { c.settings.setTheme(v) } },
                        trailing = {
                            if (s.theme == v) Icon(Icons.Outlined.Check, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = Spacing.m).size(18.dp))
                        })
                }
                // Three rows, one per ThemeMode value used here.
                theme(stringResource(R.string.theme_light), ThemeMode.LIGHT)
                theme(stringResource(R.string.theme_dark), ThemeMode.DARK)
                theme(stringResource(R.string.theme_system), ThemeMode.SYSTEM)
            }
            // Accessibility section with the reduce-motion switch.
            MsSection(stringResource(R.string.settings_accessibility)) {
                // MsSwitch shows reduceMotion from settings and stores a change through
                // setReduceMotion.
                MsRow(stringResource(R.string.a11y_reduce_motion), subtitle = stringResource(R.string.a11y_reduce_motion_desc),
                    trailing = { MsSwitch(s.reduceMotion) { on -> scope.launch { c.settings.setReduceMotion(on) } } })
            }
        }
    }
}

/**
 * Overload taking only padding; it returns without drawing when no container is provided.
 */
@Composable
private fun AppearancePage(pad: PaddingValues) {
    // The elvis return stops composition of this body when the composition local yields null.
    val container = LocalAppContainer.current ?: return
    val scope = rememberCoroutineScope()
    // Lifecycle-aware collection stops while the owner is below STARTED and resumes with the
    // latest settings.
    val settings by container.settings.settings.collectAsStateWithLifecycle(AppSettings())
    // Comma-joined tags of the applied app locales, or null when none is set.
    val current = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifEmpty { null }
    Column(
        modifier = Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Row order follows ThemeMode.entries, so the declaration order of the enum decides the
        // list.
        GroupedSection(
            title = stringResource(R.string.settings_theme),
            rows = ThemeMode.entries.map { mode ->
                @Composable {
                    // The when is exhaustive over ThemeMode; a new mode will not compile until it
                    // gets a label here.
                    val label = when (mode) {
                        ThemeMode.SYSTEM -> stringResource(R.string.theme_system)
                        ThemeMode.LIGHT -> stringResource(R.string.theme_light)
                        ThemeMode.DARK -> stringResource(R.string.theme_dark)
                    }
                    // Chevron hidden because a tap selects in place instead of navigating.
                    MsRow(
                        title = label,
                        onClick = { scope.launch { container.settings.setTheme(mode) } },
                        showChevron = false,
                        trailing = {
                            if (settings.theme == mode) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    tint = Ms.colors.accent,
                                )
                            }
                        },
                    )
                }
            },
        )
        // The system row is prepended as a null tag, then one row per SUPPORTED_LANGUAGES entry.
        GroupedSection(
            title = stringResource(R.string.settings_language),
            footer = stringResource(R.string.settings_language_footer),
            rows = (listOf<String?>(null) + SUPPORTED_LANGUAGES).map { tag ->
                @Composable {
                    // Each language is shown by its own name, capitalised in its own locale.
                    val label = tag?.let { Locale.forLanguageTag(it).let { l ->
                        l.getDisplayName(l).replaceFirstChar { c -> c.titlecase(l) }
                    } } ?: stringResource(R.string.settings_language_system)
                    // Check logic: the null row matches only when no locale is set. A tag matches
                    // either exactly or as a prefix, so a current value of "en-US" marks "en", and
                    // "pt-BR" marks "pt-BR". Only the system row gets a leading icon.
                    MsRow(
                        title = label,
                        icon = if (tag == null) Icons.Filled.Language else null,
                        onClick = {
                            AppCompatDelegate.setApplicationLocales(
                                if (tag == null) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag),
                            )
                        },
                        showChevron = false,
                        trailing = {
                            if (current == tag || (tag != null && current?.startsWith(tag) == true)) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    tint = Ms.colors.accent,
                                )
                            }
                        },
                    )
                }
            },
        )
    }
}

/**
 * Notification settings page: keeps local copies of the permission and push flags and refreshes
 * them from the system on resume.
 */
@Composable
private fun NotificationsPage(back: () -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings by c.settings.settings.collectAsState(initial = AppSettings())
    // Permission state is queried once and then refreshed by OnResume and the launcher result,
    // since the grant can change in system settings.
    val grantedState = remember { mutableStateOf(MediaAccess.notificationsGranted(ctx)) }
    var granted by grantedState
    // Re-query on resume covers a grant changed outside the app.
    OnResume { granted = MediaAccess.notificationsGranted(ctx) }
    // Push opt-in is a plain property, not a flow, so it is copied into local state that the
    // switch can observe.
    val pushEnabledState = remember { mutableStateOf(c.push.enabled) }
    var pushEnabled by pushEnabledState
    // Status strings come as a flow seeded with the current state; the banner below compares them
    // with "unavailable" and "retry".
    val pushState by c.push.status.collectAsState(initial = c.push.state)

    // Shows the requested value at once, then the value the push service actually accepted.
    fun changePush(value: Boolean) {
        pushEnabled = value
        scope.launch {
            c.push.setEnabled(value)
            // Reading back after setEnabled returns puts the switch back when the push service
            // refused the change.
            pushEnabled = c.push.enabled
        }
    }

    // The grant map in the result is ignored; the grant is re-derived through MediaAccess instead.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        granted = MediaAccess.notificationsGranted(ctx)
        // After a grant, push is enabled again only if the user still wants it, so a push opt-in
        // that waited for permission is retried with the grant in place.
        if (granted && pushEnabled) changePush(true)
    }
    // A second resume hook re-syncs the push flag in case it changed elsewhere while the page was
    // hidden.
    OnResume { pushEnabled = c.push.enabled }
    // The toggle lambda passes the MutableState objects themselves, so the helper writes the same
    // state the page reads.
    MsScreen(stringResource(R.string.settings_notifications), back) { pad ->
        notificationsPageContent(permLauncher, ctx, granted, scope, c, settings, pushEnabled, pushState, pad) { v ->
            onNotificationsPushToggle(permLauncher, scope, pushEnabledState, c, grantedState, v)
        }
    }
}

/** Permissões + Notificações. */
@Composable
private fun notificationsPageContent(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ctx: Context,
    granted: Boolean,
    scope: CoroutineScope,
    c: AppContainer,
    s: AppSettings,
    pushEnabled: Boolean,
    pushState: String,
    pad: PaddingValues,
    onPushToggle: (Boolean) -> Unit,
) {
    // Scrolling column with gutter padding: warning banner, grouped toggles, then the connection
    // banner.
    Column(
        modifier = Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Faixa de alerta quando a permissão de notificações foi negada.
        if (!granted) {
            // Shown only while notifications are not granted; the action either requests the
            // permission or opens app settings.
            InfoBanner(
                message = stringResource(R.string.notif_permission_off),
                kind = BannerKind.WARNING,
                actionLabel = stringResource(R.string.action_allow),
                onAction = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The notification runtime permission exists from API 33, so older
                        // versions can only send the user to app settings.
                        launcher.launch(MediaAccess.notificationPermissions())
                    } else openAppSettings(ctx)
                },
            )
        }

        // No section title; the footer carries the notification privacy note.
        GroupedSection(
            null,
            footer = stringResource(R.string.notif_privacy_footer),
            rows = listOf(
                {
                    MsRow(
                        title = stringResource(R.string.dl_notifications),
                        showChevron = false,
                        trailing = {
                            Switch(
                                checked = s.downloadNotifications,
                                onCheckedChange = { v ->
                                    scope.launch {
                                        // Stores the new value; the switch reflects it when the
                                        // settings flow emits.
                                        c.settings.setDownloadNotifications(v)
                                    }
                                },
                            )
                        },
                    )
                },
                {
                    // Tool notification switch, with the same write-then-observe pattern as the
                    // download switch.
                    MsRow(
                        title = stringResource(R.string.notif_tools),
                        showChevron = false,
                        trailing = {
                            Switch(
                                checked = s.toolNotifications,
                                onCheckedChange = { v ->
                                    scope.launch {
                                        // Stored through setToolNotifications in the page's scope.
                                        c.settings.setToolNotifications(v)
                                    }
                                },
                            )
                        },
                    )
                },
                // Push (opt-in).
                {
                    // The push switch shows the page's local flag rather than a flow, so it
                    // changes at once on tap.
                    MsRow(
                        title = stringResource(R.string.push_title),
                        subtitle = stringResource(R.string.push_description),
                        showChevron = false,
                        trailing = {
                            Switch(
                                checked = pushEnabled,
                                // The page flips its flag at once, then re-reads
                                // what the push service accepted.
                                onCheckedChange = { v -> onPushToggle(v) },
                            )
                        },
                    )
                },
            ),
        )

        // The banner needs push opted in, permission held, and a push state of
        // "unavailable" or "retry".
        if (pushEnabled && granted && pushState in setOf("unavailable", "retry")) {
            // Informational banner only; it has no action and disappears when the status leaves
            // those two values.
            InfoBanner(
                message = stringResource(R.string.push_connection_pending),
                modifier = Modifier.padding(top = Spacing.m),
                kind = BannerKind.INFO,
            )
        }
    }
}

// Push toggle: stores the choice and, when turning it on without the runtime grant, asks for it (API 33+).
private fun onNotificationsPushToggle(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    pushEnabled: MutableState<Boolean>,
    container: AppContainer,
    granted: MutableState<Boolean>,
    value: Boolean
) {
    // The flag is set first, so the switch moves before any permission dialog appears.
    changeNotificationsPush(scope, pushEnabled, container, value)
    // The request is made only when turning on, without the grant, on API 33 or later. When it is
    // granted, the launcher callback in NotificationsPage calls changePush(true) again.
    if (value && !notificationsPageGranted(granted) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        launcher.launch(MediaAccess.notificationPermissions())
    }
}

// Shows the requested value at once, then the value the push service actually accepted.
private fun changeNotificationsPush(scope: CoroutineScope, pushEnabled: MutableState<Boolean>, container: AppContainer, value: Boolean) {
    // Optimistic value shown immediately.
    pushEnabled.value = value
    scope.launch {
        container.push.setEnabled(value)
        // Replaces the optimistic value with what the push service kept.
        pushEnabled.value = container.push.enabled
    }
}

/**
 * Returns the state's value at call time, which is only as fresh as the last resume or permission
 * result.
 */
private fun notificationsPageGranted(granted: MutableState<Boolean>): Boolean = granted.value

/**
 * Permission overview page; levels are re-derived whenever tick changes.
 */
@Composable
private fun PermissionsPage(back: () -> Unit) {
    val ctx = LocalContext.current
    // tick holds no data; bumping it forces this composable to recompose.
    var tick by remember { mutableIntStateOf(0) }
    OnResume { tick++ } // re-derive levels on resume
    // Any permission result bumps tick, granted or not, so levels refresh after each dialog.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tick++ }

    // Reading tick during composition subscribes this scope to it; without this read, bumping tick
    // would not re-run the three MediaAccess queries below.
    @Suppress("UNUSED_EXPRESSION") tick
    // Queried on every composition, so the values are current after each tick.
    val visual = MediaAccess.visual(ctx)
    val audio = MediaAccess.audio(ctx)
    // Plain boolean; only the notifications row uses it.
    val notif = MediaAccess.notificationsGranted(ctx)

    // Content receives already computed levels plus the launcher for requests.
    MsScreen(stringResource(R.string.settings_permissions), onBack = back) { pad -> permissionsContent(ctx, visual, launcher, audio, notif, pad) }
}

/**
 * Exhaustive mapping; a new AccessLevel needs its own string before this compiles.
 */
@Composable
private fun permissionsLevelText(l: AccessLevel): String = stringResource(when (l) {
    AccessLevel.FULL -> R.string.perm_full
    AccessLevel.PARTIAL -> R.string.perm_partial
    AccessLevel.NONE -> R.string.perm_none
})

/*
 * Permissions page: the intro text, the access rows (some only on certain platform versions),
 * the not-requested banner and the open-settings button.
 */
@Composable
private fun permissionsContent(
    ctx: Context,
    visual: AccessLevel,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    audio: AccessLevel,
    notif: Boolean,
    pad: PaddingValues,
) {
    // Local alias so row subtitles read as levelText(...).
    @Composable
    fun levelText(level: AccessLevel): String = permissionsLevelText(level)

    Column(
        Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Intro text above the access rows.
        Text(stringResource(R.string.perm_intro), color = Ms.colors.textSecondary, style = Ms.type.bodyMedium)

        // Rows are composable lambdas collected into a list, and the platform checks run while the
        // list is built, so GroupedSection sees only the rows that apply.
        val rows = buildList<@Composable () -> Unit> {
            // Media row: level text joined with " · " to the reason, requesting the visual
            // permission set on tap.
            add {
                MsRow(
                    stringResource(R.string.perm_media),
                    levelText(visual) + " · " + stringResource(R.string.perm_media_why),
                    Icons.Filled.PhotoLibrary,
                    onClick = remember(launcher) { { launcher.launch(MediaAccess.visualPermissions()) } },
                )
            }
            // Audio row with its own tint, requesting the audio permission set.
            add {
                MsRow(
                    stringResource(R.string.perm_audio),
                    levelText(audio) + " · " + stringResource(R.string.perm_audio_why),
                    Icons.Filled.MusicNote,
                    Ms.colors.lavender,
                    remember(launcher) { { launcher.launch(MediaAccess.audioPermissions()) } },
                )
            }
            // Notification permission row exists only on API 33+, where notifications need a
            // runtime grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add {
                    MsRow(
                        stringResource(R.string.settings_notifications),
                        stringResource(if (notif) R.string.perm_full else R.string.perm_none) + " · " + stringResource(R.string.perm_notif_why),
                        Icons.Filled.Notifications,
                        Ms.colors.warning,
                        remember(launcher) { { launcher.launch(MediaAccess.notificationPermissions()) } },
                    )
                }
            }
            // Legacy write access is shown only up to API 28.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add {
                    // Queried while the row composes, unlike the other levels, which
                    // PermissionsPage passes in.
                    val w = MediaAccess.legacyWriteGranted(ctx)
                    MsRow(
                        stringResource(R.string.perm_storage_legacy),
                        stringResource(if (w) R.string.perm_full else R.string.perm_none),
                        Icons.Filled.Folder,
                        onClick = remember(launcher) { { launcher.launch(MediaAccess.legacyWritePermissions()) } },
                    )
                }
            }
        }
        // Untitled group holding the rows built above.
        GroupedSection(null, rows = rows)

        // Fixed informational banner under the rows.
        InfoBanner(stringResource(R.string.perm_not_requested), Modifier.padding(top = Spacing.m), BannerKind.INFO)
        // Opens the app's system settings page, where every grant can be changed.
        MsSecondaryButton(
            stringResource(R.string.action_open_settings),
            onClick = { openAppSettings(ctx) },
            modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.m),
        )
    }
}

/**
 * Storage page: links to download settings and analytics plus the cache-clearing action.
 */
@Composable
private fun StoragePage(back: () -> Unit, go: (String) -> Unit) {
    val ctx = LocalContext.current
    // Plain remember, so the cleared label returns to its default once the page leaves the
    // composition.
    var cleared by remember { mutableStateOf(false) }
    MsScreen(stringResource(R.string.settings_storage), onBack = back) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Untitled group of four rows.
            GroupedSection(null, rows = listOf(
                {
                    // The value shows a fixed destination string, not a path read from settings.
                    MsRow(title = stringResource(R.string.dl_settings), value = stringResource(R.string.dl_destination_value),
                        icon = Icons.Filled.Folder, onClick = remember(go) { { go("downloads/settings") } })
                },
                {
                    // Storage overview row with only a title and icon.
                    MsRow(title = stringResource(R.string.home_storage_title),
                        icon = Icons.Filled.SdStorage)
                },
                {
                    // Same route as the analytics row elsewhere in the file.
                    MsRow(title = stringResource(R.string.lib_analytics),
                        icon = Icons.Filled.SdStorage,
                        onClick = remember(go) { { go("library/analytics") } })
                },
                {
                    // Cache action: the row's value switches from the hint to the cleared message
                    // after one tap.
                    MsRow(title = stringResource(R.string.storage_clear_cache),
                        value = stringResource(if (cleared) R.string.storage_cache_cleared else R.string.storage_clear_cache_sub),
                        icon = Icons.Filled.SdStorage,
                        onClick = remember(ctx) {
                            {
                                // Wipe the app's own cache subfolders
                                listOf("tool-output", "recovery-preview", "share", "image_cache").forEach {
                                    // Only these named folders under cacheDir are removed; other
                                    // cache content stays. The result of each delete is not
                                    // checked.
                                    File(ctx.cacheDir, it).deleteRecursively()
                                }
                                // Set after the loop, so the label changes even when some files
                                // could not be removed.
                                cleared = true
                            }
                        })
                },
            ))
        }
    }
}

/**
 * Privacy page holder; it passes state objects down so the content reads them.
 */
@Composable
private fun PrivacyPage(back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    // Kept as State and unwrapped in the content, so only the content recomposes when consent
    // requirements change.
    val privacyRequired = c.ads.privacyOptionsRequired.collectAsState()
    // Telemetry's enabled flag is a plain property, copied once into local state so the switch can
    // observe changes.
    val usageStats = remember { mutableStateOf(c.telemetry.enabled) }
    MsScreen(stringResource(R.string.settings_privacy), onBack = back) { pad ->
        PrivacyPageContent(go, c, usageStats, privacyRequired, ctx, pad)
    }
}

// Body of the privacy page: the privacy points as cards, then the grouped privacy actions.
@Composable
private fun PrivacyPageContent(
  go: (String) -> Unit,
  c: AppContainer,
  usageStatsState: MutableState<Boolean>,
  privacyRequiredState: State<Boolean>,
  ctx: Context,
  pad: PaddingValues,
) {
  // Delegates let the switch read and write the hoisted state as a plain variable.
  var usageStats by usageStatsState
  val privacyRequired by privacyRequiredState
  Column(
    Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter),
  ) {
    // Each privacy point gets its own card, in this fixed order.
    listOf(
      R.string.priv_point_local,
      R.string.priv_point_no_account,
      R.string.priv_point_ads,
      R.string.priv_point_vault,
      R.string.priv_point_screens,
    ).forEach { point ->
      MsCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), 18.dp) {
        Text(stringResource(point), style = Ms.type.bodyMedium)
      }
    }
    // Action rows are built conditionally, like on the permissions page.
    GroupedSection(
      null,
      rows = buildList<@Composable () -> Unit> {
        add {
          // Vault settings row going to the vault settings route.
          MsRow(
            stringResource(R.string.vault_settings),
            icon = Icons.Filled.Lock,
            onClick = { go("vault/settings") },
          )
        }
        add {
          // The switch sets both the local state and telemetry, because telemetry is not observed
          // and the switch would not move otherwise.
          MsRow(
            stringResource(R.string.settings_usage_stats),
            stringResource(R.string.settings_usage_stats_sub),
            Icons.Filled.BarChart,
            showChevron = false,
            trailing = {
              Switch(
                checked = usageStats,
                onCheckedChange = {
                  usageStats = it
                  c.telemetry.enabled = it
                },
              )
            },
          )
        }
        // Ad privacy options are only offered where consent is required.
        if (privacyRequired) {
          // Ad privacy form, shown only when consent is required and an Activity can be found.
          add {
            MsRow(
              stringResource(R.string.settings_ad_privacy),
              icon = Icons.Filled.PrivacyTip,
              onClick = { ctx.findActivity()?.let { activity -> c.ads.showPrivacyOptions(activity) } },
            )
          }
        }
        add {
          // Same privacy policy route as the hub row.
          MsRow(
            stringResource(R.string.settings_privacy_policy),
            icon = Icons.Filled.Description,
            onClick = { go(Routes.settings("privacy_policy")) },
          )
        }
        add {
          // The clear runs in the container's scope, so it continues after the page is left. It
          // calls clear(), while the history screen's action calls clearNonSensitive().
          MsRow(
            stringResource(R.string.settings_clear_history),
            icon = Icons.Filled.History,
            onClick = { c.scope.launch { c.db.operations().clear() } },
            destructive = true,
          )
        }
      },
    )
  }
}

/**
 * Full-width button with rounded corners.
 */
@Composable
private fun SettingsButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  Button(onClick, modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text(label) }
}

/**
 * Selectable card row: the whole card is clickable and shows a check when selected.
 */
@Composable
internal fun ThemeOption(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
  // The selected flag is also passed to MsCard, so the card's own styling follows the selection.
  MsCard(modifier = modifier.fillMaxWidth().clickable(onClick = onClick), selected = selected) {
    Row(
      Modifier.padding(14.dp).fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(label, style = Ms.type.bodyMedium)
      if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
  }
}

/**
 * Text page built from (heading, body) string id pairs plus an optional footer.
 */
@Composable
private fun TextPage(title: Int, back: () -> Unit, sections: List<Pair<Int, Int>>, footer: (@Composable () -> Unit)? = null) {
    MsScreen(stringResource(title), back) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(Spacing.gutter)) {
            // One lazy item per pair; an id of 0 skips that part, so 0 to a body id renders the
            // body alone.
            items(sections.size) { i ->
                val (h, b) = sections[i]
                if (h != 0) MsText(stringResource(h), style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth().padding(top = Spacing.l, bottom = Spacing.xs))
                if (b != 0) MsText(stringResource(b), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The footer is appended as the final item, after all sections.
            if (footer != null) item { footer() }
        }
    }
}

/**
 * Licence list: intro header, then one card per LIBS entry in list order.
 */
@Composable
private fun LicensesPage(back: () -> Unit) {
    val ctx = LocalContext.current
    MsScreen(stringResource(R.string.settings_licenses), back) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(Spacing.gutter)) {
            item {
                MsText(
                    stringResource(R.string.licenses_intro),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = Spacing.s, bottom = Spacing.m),
                )
            }
            // Indexed items, so the order of LIBS is the on-screen order.
            items(LIBS.size) { i -> LicenseItem(ctx, LIBS[i]) }
        }
    }
}

@Composable
private fun LicenseItem(ctx: Context, lib: Lib) {
    MsCard(
        onClick = {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(lib.url))) }
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        MsText(lib.name, style = MaterialTheme.typography.titleSmall)
        MsText(lib.license, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Diagnostics entry: builds the plain-text report and hands it to the viewer overload.
 */
@Composable
private fun DiagnosticsPage(back: () -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    // Compared with true below, so a null value is reported as not initialised.
    val ready by c.ads.ready.collectAsState()
    val setUp by c.vaultManager.isSetUp.collectAsState()
    // First locale of the current configuration, which reflects any app locale that has been
    // applied.
    val locale = LocalConfiguration.current.locales[0]

    // Rebuilt on each composition, so it reflects the current ads, vault and permission state.
    val report = buildString {
        appendLine("RaldaRel ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) ${if (BuildConfig.DEBUG) "debug" else "release"}")
        appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("Device ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("Locale ${locale.toLanguageTag()}")
        appendLine("Media access ${MediaAccess.visual(ctx)} / audio ${MediaAccess.audio(ctx)} / notifications ${MediaAccess.notificationsGranted(ctx)}")
        // Build flags come from BuildConfig; only the initialised value is live.
        appendLine("Ads enabled ${BuildConfig.ADS_ENABLED}, test ${BuildConfig.ADS_USE_TEST_IDS}, initialised ${ready == true}")
        appendLine("Vault set up ${setUp == true}")
        // Locale.ROOT keeps the byte figure in a fixed format whatever the UI language.
        appendLine("Free storage ${Formatters.bytes(c.media.storageInfo().freeBytes, Locale.ROOT)}")
    }

    // Overload resolution picks the three-argument viewer below.
    DiagnosticsPage(c, report, back)
}

/**
 * Preview of the hub inside MsPreview.
 */
@Preview(showBackground = true)
@Composable
private fun SettingsScreenPreview() {
    MsPreview { SettingsScreen(back = {}, go = {}) }
}

/** Diagnostics viewer: shows the report with a copy action and a feedback contact. */
@Composable
private fun DiagnosticsPage(c: AppContainer, report: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Copied flag only changes the button label; it is never reset while the page stays.
    var copied by remember { mutableStateOf(false) }
    MsScreen(stringResource(R.string.settings_diagnostics), onBack) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter, vertical = 0.dp)) {
            Text(
                stringResource(R.string.diag_intro),
                style = Ms.type.bodyMedium,
                color = Ms.colors.textSecondary,
            )
            MsCard(Modifier.fillMaxWidth().padding(vertical = Spacing.m)) {
                Text(report, style = Ms.type.bodySmall)
            }
            MsSecondaryButton(
                stringResource(if (copied) R.string.diag_copied else R.string.diag_copy),
                onClick = {
                    val cb = ctx.getSystemService(ClipboardManager::class.java)
                    cb?.setPrimaryClip(ClipData.newPlainText("RaldaRel diagnostics", report))
                    copied = true
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Sends the diagnostics report to the publisher's support address from the live config.
            val publisher = c.remoteConfig.config.collectAsState(null).value?.publisher
            // A missing config or publisher becomes an empty address, which takes the no-contact
            // branch.
            val devEmail = publisher?.safeEmail.orEmpty()
            // Blank addresses count as no contact, so only a non-blank address gets the feedback
            // button.
            if (devEmail.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                MsSecondaryButton(
                    stringResource(R.string.diag_feedback),
                    onClick = {
                        runCatching {
                            // ACTION_SENDTO with a bare mailto URI limits the chooser to mail
                            // apps; the report goes in as the body, and failures are swallowed by
                            // runCatching.
                            ctx.startActivity(
                                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(devEmail))
                                    .putExtra(Intent.EXTRA_SUBJECT, "RaldaRel feedback")
                                    .putExtra(Intent.EXTRA_TEXT, report),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Empty state: no published contact means no support button.
                Text(
                    stringResource(R.string.diag_no_contact),
                    style = Ms.type.bodySmall,
                    color = Ms.colors.textSecondary,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // Crash-reporting notice.
            Text(
                stringResource(R.string.diag_no_crash_reporting),
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
                modifier = Modifier.padding(vertical = Spacing.m),
            )
        }
    }
}

/**
 * About page: app mark, name, tagline, version, body text, licences link and trademark note.
 */
@Composable
private fun AboutPage(back: () -> Unit, go: (String) -> Unit) {
    MsScreen(title = stringResource(R.string.settings_about), onBack = back) { pad ->
        Column(
            modifier = Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(Spacing.l))
            AppMark(size = 88.dp)
            Spacer(Modifier.height(Spacing.m))
            Text(stringResource(R.string.app_full_name), style = Ms.type.titleLarge)
            Text(stringResource(R.string.app_tagline), style = Ms.type.bodyLarge, color = Ms.colors.accent)
            // A version name ending in "-debug" is shown without that suffix; other names are
            // shown unchanged.
            Text(
                stringResource(R.string.update_version, BuildConfig.VERSION_NAME.removeSuffix("-debug")),
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
                modifier = Modifier.padding(top = 8.dp),
            )
            Spacer(Modifier.height(Spacing.l))

            MsCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.about_body),
                    style = Ms.type.bodyMedium,
                )
            }

            // Same licences page as the hub rows.
            TextButton(onClick = { go(Routes.settings("licenses")) }) {
                Text(stringResource(R.string.settings_licenses))
            }
            Text(
                stringResource(R.string.about_trademarks),
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
                modifier = Modifier.padding(vertical = Spacing.m),
            )
        }
    }
}

/* ---------------------------------------------------------------- History */

@Composable
fun HistoryScreen(back: () -> Unit) {
    // History list of recorded operations, newest order as given by the query.
    val c = LocalAppContainer.current
    // A null initial value separates still-loading from loaded-but-empty.
    val ops by c.db.operations().all().collectAsState(initial = null)
    val s by c.settings.settings.collectAsState(initial = AppSettings())
    MsScreen(
        title = stringResource(R.string.settings_history),
        onBack = back,
        actions = {
            TextButton(onClick = {
                c.scope.launch {
                    // Only non-sensitive entries are cleared here; sensitive ones remain in the
                    // database.
                    c.db.operations().clearNonSensitive()
                }
            }) { Text(stringResource(R.string.settings_clear_history)) }
        },
    ) { pad ->
        // Sensitive entries are hidden unless vault activity is shown; null while still loading
        val visible = ops?.filter { !(it.sensitive && !s.showVaultActivity) }
        // Filter check: sensitive true and showVaultActivity false hides an entry, and every other
        // combination shows it.
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(Spacing.gutter)) {
            // The empty state appears only after loading finishes with nothing visible, not while
            // ops is still null.
            if (visible != null && visible.isEmpty()) item { EmptyState(stringResource(R.string.home_recent_empty_title), stringResource(R.string.home_recent_empty_body)) }
            // Keys use the operation id so rows keep their identity when entries are added or
            // cleared.
            items(visible ?: emptyList(), key = { it.id }) { o ->
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Green check when failureCount is 0, warning icon otherwise.
                    Icon(
                        if (o.failureCount == 0) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                        null,
                        tint = if (o.failureCount == 0) Ms.colors.accent else Ms.colors.warning,
                    )
                    Spacer(Modifier.width(Spacing.m))
                    // Weighted column takes the remaining width beside the icon.
                    Column(Modifier.weight(1f)) {
                        Text(o.title, style = Ms.type.bodyMedium)
                        // Timestamp and byte count formatted through Formatters and joined with "
                        // · ".
                        Text(
                            Formatters.dateTime(o.timestamp) + " · " + Formatters.bytes(o.bytes),
                            style = Ms.type.bodySmall,
                            color = Ms.colors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}
