package com.raldarel.app.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.raldarel.app.core.designsystem.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate keeps one DataStore per process for the settings file.
 */
private val Context.store by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    // These strings are the stored keys. Renaming one orphans saved values and resets that setting
    // to its default.
    private object K {
        val THEME = stringPreferencesKey("theme")
        val ONBOARDING = booleanPreferencesKey("onboarding_done")
        val AUTOLOCK = intPreferencesKey("autolock_s")
        val CONCURRENCY = intPreferencesKey("dl_concurrency")
        val WIFI_ONLY = booleanPreferencesKey("wifi_only")
        val CLEARTEXT = booleanPreferencesKey("allow_cleartext")
        val DL_NOTIF = booleanPreferencesKey("dl_notifications")
        val TOOL_NOTIF = booleanPreferencesKey("tool_notifications")
        val QUICK_TOOLS = stringPreferencesKey("quick_tools")
        val GRID_COLS = intPreferencesKey("grid_columns")
    }

    // Absent keys fall back to values copied from the AppSettings defaults. An unknown theme name,
    // such as one left by a renamed constant, becomes SYSTEM instead of throwing.
    val settings: Flow<AppSettings> = context.store.data.map { p ->
        AppSettings(
            theme = p[K.THEME]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
                ?: ThemeMode.SYSTEM,
            onboardingDone = p[K.ONBOARDING] ?: false,
            autoLockSeconds = p[K.AUTOLOCK] ?: 0,
            downloadConcurrency = p[K.CONCURRENCY] ?: 3,
            wifiOnly = p[K.WIFI_ONLY] ?: false,
            allowCleartext = p[K.CLEARTEXT] ?: false,
            downloadNotifications = p[K.DL_NOTIF] ?: true,
            toolNotifications = p[K.TOOL_NOTIF] ?: true,
            quickTools = p[K.QUICK_TOOLS]?.split(",")?.filter { it.isNotBlank() }
                ?: AppSettings.DEFAULT_TOOLS,
            gridColumns = p[K.GRID_COLS] ?: 4,
        )
    }

    suspend fun setTheme(m: ThemeMode) { context.store.edit { it[K.THEME] = m.name } }
    suspend fun setOnboardingDone(done: Boolean) { context.store.edit { it[K.ONBOARDING] = done } }
    suspend fun setAutoLockSeconds(s: Int) { context.store.edit { it[K.AUTOLOCK] = s } }
    suspend fun setDownloadConcurrency(n: Int) { context.store.edit { it[K.CONCURRENCY] = n } }
    suspend fun setWifiOnly(v: Boolean) { context.store.edit { it[K.WIFI_ONLY] = v } }
    suspend fun setAllowCleartext(v: Boolean) { context.store.edit { it[K.CLEARTEXT] = v } }
    suspend fun setDownloadNotifications(v: Boolean) { context.store.edit { it[K.DL_NOTIF] = v } }
    suspend fun setToolNotifications(v: Boolean) { context.store.edit { it[K.TOOL_NOTIF] = v } }
    // Read back by splitting on commas, so an id containing a comma becomes two ids. Blank entries
    // are dropped, and only a missing key yields DEFAULT_TOOLS.
    suspend fun setQuickTools(ids: List<String>) { context.store.edit { it[K.QUICK_TOOLS] = ids.joinToString(",") } }
    suspend fun setGridColumns(n: Int) { context.store.edit { it[K.GRID_COLS] = n } }
}
