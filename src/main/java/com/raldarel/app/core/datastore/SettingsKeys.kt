/*
 * Declares typed Jetpack DataStore Preferences keys in one internal object, so every reader and
 * writer of a setting shares the same stored name and value type.
 */
package com.raldarel.app.core.datastore

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Each key's string is its stored name: renaming one leaves existing values behind under the old
 * name, and reusing a name with another type makes reads of old data fail.
 */
internal object SettingsKeys {
    val theme = stringPreferencesKey("theme")
    val onboarding = booleanPreferencesKey("onboarding_done")
    /**
     * Held as an Int count of seconds, as the stored name says.
     */
    val autoLock = intPreferencesKey("auto_lock_seconds")
    val vaultActivity = booleanPreferencesKey("show_vault_activity")
    val concurrency = intPreferencesKey("download_concurrency")
    val wifiOnly = booleanPreferencesKey("wifi_only")
    val cleartext = booleanPreferencesKey("allow_cleartext")
    val dlNotif = booleanPreferencesKey("download_notifications")
    val toolNotif = booleanPreferencesKey("tool_notifications")
    val quickTools = stringPreferencesKey("quick_tools")
    val grid = intPreferencesKey("grid_columns")
    val languageTag = stringPreferencesKey("language_tag")
    val appLock = booleanPreferencesKey("app_lock")
    val confirmDelete = booleanPreferencesKey("confirm_before_delete")
    val removePersistent = booleanPreferencesKey("remove_persistent_notification")
    val crashReporting = booleanPreferencesKey("crash_reporting")
    val rootWarning = booleanPreferencesKey("root_warning")
    val reduceMotion = booleanPreferencesKey("reduce_motion")
    /** Written by nothing in the app. */
    val pro = booleanPreferencesKey("pro")
    /**
     * An Int counter kept beside lockoutUntil, a Long, in this same key set as the ordinary
     * display settings.
     */
    val failures = intPreferencesKey("vault_failures")
    val lockoutUntil = longPreferencesKey("vault_lockout_until")
    // Interstitial pacing.
    val lastInterstitial = longPreferencesKey("last_interstitial")
    val workflows = intPreferencesKey("completed_workflows")
}
