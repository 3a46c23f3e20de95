package com.raldarel.app.core.datastore

import androidx.datastore.preferences.core.PreferencesKeys

/**
 * These strings are the names stored on disk. Renaming one orphans its saved value, and reads fall
 * back to the default. Keep each key's type fixed as well.
 */
internal object SettingsKeys {
    val theme = PreferencesKeys.stringKey("theme")
    val onboarding = PreferencesKeys.booleanKey("onboarding_done")
    val autoLock = PreferencesKeys.intKey("auto_lock_seconds")
    val vaultActivity = PreferencesKeys.booleanKey("show_vault_activity")
    val concurrency = PreferencesKeys.intKey("download_concurrency")
    val wifiOnly = PreferencesKeys.booleanKey("wifi_only")
    val cleartext = PreferencesKeys.booleanKey("allow_cleartext")
    val dlNotif = PreferencesKeys.booleanKey("download_notifications")
    val toolNotif = PreferencesKeys.booleanKey("tool_notifications")
    val quickTools = PreferencesKeys.stringKey("quick_tools")
    val grid = PreferencesKeys.intKey("grid_columns")
    val failures = PreferencesKeys.intKey("vault_failures")
    val lockoutUntil = PreferencesKeys.longKey("vault_lockout_until")
    // Interstitial pacing.
    val lastInterstitial = PreferencesKeys.longKey("last_interstitial")
    /**
     * Counts completions since the last interstitial; recordInterstitial resets it to 0.
     */
    val workflows = PreferencesKeys.intKey("completed_workflows")
}
