/*
 * Stores app preferences in one Preferences DataStore and exposes them as a Flow of AppSettings,
 * decoding each key with a fallback when it is absent or invalid. Each setter is a single atomic
 * edit; the concurrency and grid setters clamp with the same ranges the reader uses. The same
 * store also keeps vault unlock-failure counters and interstitial pacing counters, which are read
 * once through suspend getters that take the first emission of the stored data. Some setters are
 * aliases that write the same key as another setter.
 */
package com.raldarel.app.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.raldarel.app.core.designsystem.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore allows only one active instance per file, so the delegate lives at top level and every
 * SettingsRepository shares it.
 */
private val Context.store by preferencesDataStore(name = "settings")

/** App-wide preferences, persisted in Preferences DataStore. */
class SettingsRepository(private val context: Context) {

    // Emits a fresh AppSettings whenever any key changes, including the failure and ad counters
    // that AppSettings does not expose.
    val settings: Flow<AppSettings> = context.store.data.map { it.toSettings() }

    private fun Preferences.toSettings(): AppSettings {
        val prefs = this
        // An unknown theme name makes valueOf throw, and runCatching turns that into SYSTEM. A
        // stored concurrency of 10 reads as 6, and a grid of 1 reads as 2. For quick tools, the
        // saved string "duplicates,foo,video_trim" gives [duplicates, video_trim, video_compress,
        // photo_compress, audio_extract, video_convert]. A saved empty string splits to one blank
        // id, which is filtered out, so every default is appended.
        return AppSettings(
            theme = prefs[SettingsKeys.theme]
                ?.let { raw -> runCatching { ThemeMode.valueOf(raw) }.getOrNull() }
                ?: ThemeMode.SYSTEM,
            onboardingDone = prefs[SettingsKeys.onboarding] ?: false,
            autoLockSeconds = prefs[SettingsKeys.autoLock] ?: 0,
            showVaultActivity = prefs[SettingsKeys.vaultActivity] ?: false,
            downloadConcurrency = (prefs[SettingsKeys.concurrency] ?: 3).coerceIn(1, 6),
            wifiOnly = prefs[SettingsKeys.wifiOnly] ?: false,
            allowCleartext = prefs[SettingsKeys.cleartext] ?: false,
            downloadNotifications = prefs[SettingsKeys.dlNotif] ?: true,
            toolNotifications = prefs[SettingsKeys.toolNotif] ?: true,
            // Keep the saved order of known tools, then append any default tools missing from it.
            quickTools = prefs[SettingsKeys.quickTools]
                ?.split(',')
                ?.filter { it in AppSettings.DEFAULT_TOOLS }
                ?.let { saved -> saved + AppSettings.DEFAULT_TOOLS.filterNot { it in saved } }
                ?: AppSettings.DEFAULT_TOOLS,
            gridColumns = (prefs[SettingsKeys.grid] ?: 4).coerceIn(2, 6),
            languageTag = prefs[SettingsKeys.languageTag],
            appLockEnabled = prefs[SettingsKeys.appLock] ?: false,
            confirmBeforeDelete = prefs[SettingsKeys.confirmDelete] ?: true,
            removePersistentNotification = prefs[SettingsKeys.removePersistent] ?: false,
            crashReporting = prefs[SettingsKeys.crashReporting] ?: false,
            rootWarning = prefs[SettingsKeys.rootWarning] ?: true,
            reduceMotion = prefs[SettingsKeys.reduceMotion] ?: false,
            pro = prefs[SettingsKeys.pro] ?: false,
        )
    }

    // Suspends until the store has loaded, then returns a single snapshot.
    suspend fun current(): AppSettings = settings.first()

    suspend fun setTheme(v: ThemeMode) =
        context.store.edit { it[SettingsKeys.theme] = v.name }

    suspend fun setOnboardingDone() =
        context.store.edit { it[SettingsKeys.onboarding] = true }

    suspend fun setAutoLock(seconds: Int) =
        context.store.edit { it[SettingsKeys.autoLock] = seconds }

    // Overload that can also clear the flag, writing the same key as the no-argument version.
    suspend fun setOnboardingDone(done: Boolean) { context.store.edit { it[SettingsKeys.onboarding] = done } }
    // Writes the same key as setAutoLock. Neither setter nor the reader range-checks the value.
    suspend fun setAutoLockSeconds(s: Int) { context.store.edit { it[SettingsKeys.autoLock] = s } }

    suspend fun setShowVaultActivity(v: Boolean) =
        context.store.edit { it[SettingsKeys.vaultActivity] = v }

    // Clamping here keeps the stored value equal to what toSettings reads back; 0 is saved as 1.
    suspend fun setConcurrency(v: Int) =
        context.store.edit { it[SettingsKeys.concurrency] = v.coerceIn(1, 6) }
    suspend fun setDownloadConcurrency(n: Int) { setConcurrency(n) }

    suspend fun setWifiOnly(v: Boolean) =
        context.store.edit { it[SettingsKeys.wifiOnly] = v }

    suspend fun setAllowCleartext(v: Boolean) =
        context.store.edit { it[SettingsKeys.cleartext] = v }

    suspend fun setDownloadNotifications(v: Boolean) =
        context.store.edit { it[SettingsKeys.dlNotif] = v }

    suspend fun setToolNotifications(v: Boolean) =
        context.store.edit { it[SettingsKeys.toolNotif] = v }

    // Ids are stored unvalidated; unknown ones are discarded only when read.
    suspend fun setQuickTools(order: List<String>) =
        context.store.edit { it[SettingsKeys.quickTools] = order.joinToString(",") }

    // 8 is saved as 6, matching the 2..6 clamp on read.
    suspend fun setGridColumns(v: Int) =
        context.store.edit { it[SettingsKeys.grid] = v.coerceIn(2, 6) }

    // The key can only be set, never removed, so languageTag reads null only until the first call.
    suspend fun setLanguageTag(tag: String) =
        context.store.edit { it[SettingsKeys.languageTag] = tag }

    suspend fun setAppLock(v: Boolean) =
        context.store.edit { it[SettingsKeys.appLock] = v }

    suspend fun setConfirmBeforeDelete(v: Boolean) =
        context.store.edit { it[SettingsKeys.confirmDelete] = v }

    suspend fun setRemovePersistentNotification(v: Boolean) =
        context.store.edit { it[SettingsKeys.removePersistent] = v }

    suspend fun setCrashReporting(v: Boolean) =
        context.store.edit { it[SettingsKeys.crashReporting] = v }

    suspend fun setRootWarning(v: Boolean) =
        context.store.edit { it[SettingsKeys.rootWarning] = v }

    suspend fun setReduceMotion(v: Boolean) =
        context.store.edit { it[SettingsKeys.reduceMotion] = v }

    /** Persistent failed-attempt count and the lockout deadline. */
    suspend fun vaultFailures(): Pair<Int, Long> {
        // Reads the raw preferences because these counters are not part of AppSettings. Missing
        // keys mean zero failures and no lockout.
        val p = context.store.data.first()
        return (p[SettingsKeys.failures] ?: 0) to (p[SettingsKeys.lockoutUntil] ?: 0L)
    }

    suspend fun setVaultFailures(count: Int, lockoutUntil: Long) =
        context.store.edit {
            // Both keys are written in one edit, so a reader never sees a new count paired with an
            // old deadline.
            it[SettingsKeys.failures] = count
            it[SettingsKeys.lockoutUntil] = lockoutUntil
        }

    // Interstitial pacing state: last interstitial time and workflows completed since.
    suspend fun adState(): Pair<Long, Int> {
        // A missing key yields 0 for both values, as if no interstitial has been shown yet.
        val p = context.store.data.first()
        return (p[SettingsKeys.lastInterstitial] ?: 0L) to (p[SettingsKeys.workflows] ?: 0)
    }

    suspend fun recordWorkflow() =
        context.store.edit { it[SettingsKeys.workflows] = (it[SettingsKeys.workflows] ?: 0) + 1 }

    suspend fun recordInterstitial(now: Long) =
        context.store.edit {
            it[SettingsKeys.lastInterstitial] = now
            // The counter resets in the same transaction as the timestamp, so pacing restarts from
            // the recorded time.
            it[SettingsKeys.workflows] = 0
        }
}
