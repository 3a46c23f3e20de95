package com.raldarel.app.feature.settings.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.net.toUri
import com.raldarel.app.BuildConfig
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsDivider
import com.raldarel.app.core.designsystem.MsLanguageRow
import com.raldarel.app.core.designsystem.MsListItem
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsSection
import com.raldarel.app.core.designsystem.MsSettingRow
import com.raldarel.app.core.designsystem.MsSettingToggle
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.update.UpdateSheet
import com.raldarel.app.core.update.WhatsNewSheet
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Language tags offered by the language row. "pt-BR" carries a region and the others are bare
 * language codes.
 */
val SUPPORTED_LANGUAGES = listOf<String>("en", "ar", "es", "fr", "pt-BR", "de", "hi")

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
 * One licence entry: the component name, its licence text and a link to it.
 */
data class Lib(val name: String, val license: String, val url: String)

// ── Settings hub ─────────────────────────────────────────────────────────────
@Composable
fun SettingsScreen(back: () -> Unit, go: (String) -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // These writes run in this composition's scope, so a write still pending when the screen
    // leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // Until the settings flow first emits, every toggle shows the AppSettings() defaults. A switch
    // can therefore briefly show its default before the stored value arrives.
    val settings by container.settings.settings.collectAsState(initial = AppSettings())
    val privacyRequired by container.ads.privacyOptionsRequired.collectAsState()
    // Held with remember, so an open sheet is not restored after a configuration change.
    var updateSheet by remember { mutableStateOf(false) }
    var whatsNew by remember { mutableStateOf(false) }
    val tint = Ms.colors.accent
    MsScreen(title = stringResource(R.string.settings_title), onBack = back) { pad ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.l), verticalArrangement = Arrangement.spacedBy(Spacing.m)) {
            item { MsSection(title = stringResource(R.string.settings_general), first = true) }
            // Shows the default locale's language name, falling back to "English" when that name
            // is empty. The chosen tag is persisted in a coroutine, so the row's label stays the
            // same until the locale itself changes.
            item { MsLanguageRow(value = Locale.getDefault().displayLanguage.ifEmpty { "English" }, languages = SUPPORTED_LANGUAGES) { languageTag -> scope.launch { container.settings.setLanguageTag(languageTag) } } }
            item { MsDivider() }
            item { MsSettingToggle(stringResource(R.string.settings_app_lock), value = settings.appLockEnabled) { enabled -> scope.launch { container.settings.setAppLock(enabled) } } }
            // The timeout cycles 0 → 15 → 30 → 0 seconds on each tap. Any stored value other than
            // 0 or 15 is labelled as 30 seconds, and the next tap sets it to 0. The row only
            // exists while app lock is on, so the timeout cannot be changed while the lock is off.
            if (settings.appLockEnabled) item { MsSettingRow(stringResource(R.string.settings_lock_timeout), value = when (settings.autoLockSeconds) { 0 -> stringResource(R.string.settings_lock_immediately); 15 -> stringResource(R.string.settings_timeout_15s); else -> stringResource(R.string.settings_timeout_30s) }, onClick = { scope.launch { container.settings.setAutoLockSeconds(if (settings.autoLockSeconds == 0) 15 else if (settings.autoLockSeconds == 15) 30 else 0) } }) }
            item { MsSettingToggle(stringResource(R.string.settings_confirm_delete), value = settings.confirmBeforeDelete) { enabled -> scope.launch { container.settings.setConfirmBeforeDelete(enabled) } } }
            item { MsSettingToggle(stringResource(R.string.settings_remove_persistent), value = settings.removePersistentNotification) { enabled -> scope.launch { container.settings.setRemovePersistentNotification(enabled) } } }
            item { MsSettingToggle(stringResource(R.string.settings_dl_notifications), value = settings.downloadNotifications) { enabled -> scope.launch { container.settings.setDownloadNotifications(enabled) } } }

            item { MsSection(title = stringResource(R.string.settings_privacy)) }
            // This row exists only while the ads layer says privacy options are required, and it
            // appears or disappears as that flow changes.
            if (privacyRequired) {
                // The privacy form is only opened when the context resolves to an Activity.
                // Otherwise the tap does nothing.
                item { MsSettingRow(stringResource(R.string.settings_privacy_options), onClick = { context.findActivity()?.let { container.ads.showPrivacyOptionsForm(it) } }) }
            }
            item { MsSettingToggle(stringResource(R.string.settings_crash_reports), value = settings.crashReporting) { enabled -> scope.launch { container.settings.setCrashReporting(enabled) } } }
            item { MsSettingToggle(stringResource(R.string.settings_rootwarn_label), value = settings.rootWarning) { enabled -> scope.launch { container.settings.setRootWarning(enabled) } } }
            item { MsSettingRow(stringResource(R.string.settings_connected_apps), onClick = { go(Routes.CONNECTED) }) }
            item { MsSettingRow(stringResource(R.string.settings_backup_restore), onClick = { go(Routes.BACKUP) }) }
            item { MsSettingRow(stringResource(R.string.settings_folders_title), onClick = { go(Routes.FOLDERS) }) }

            item { MsSection(title = stringResource(R.string.settings_about)) }
            // This row only displays the version. It has no chevron and its click does nothing.
            item { MsListItem(headline = stringResource(R.string.about_version), supporting = BuildConfig.VERSION_NAME, showChevron = false, onClick = {}) }
            item { MsSettingRow(stringResource(R.string.settings_check_for_updates), onClick = { updateSheet = true }) }
            item { MsSettingRow(stringResource(R.string.settings_whats_new), onClick = { whatsNew = true }) }
            item { MsSettingRow(stringResource(R.string.settings_source_code), onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, APP_SOURCE.toUri())) }) }
            item { MsSettingRow(stringResource(R.string.settings_open_source_licenses), onClick = { go(Routes.OPEN_SOURCE) }) }
            item { MsSettingRow(stringResource(R.string.settings_privacy_policy), onClick = { go(Routes.PRIVACY) }) }
            item { MsSettingRow(stringResource(R.string.settings_fair_use), onClick = { go(Routes.FAIR_USE) }) }
            item { MsSettingRow(stringResource(R.string.settings_terms), onClick = { go(Routes.TERMS) }) }
            item { MsSettingRow(stringResource(R.string.settings_third_party_notices), onClick = { go(Routes.THIRD_PARTY) }) }
        }
    }
    // The sheets are drawn outside MsScreen so they overlay the whole screen. Each dismiss
    // callback clears its own flag, and that flag is the only thing keeping the sheet shown.
    if (updateSheet) UpdateSheet({ updateSheet = false })
    if (whatsNew) WhatsNewSheet { whatsNew = false }
}
