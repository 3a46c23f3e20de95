/*
 * Immutable snapshot of every user preference, built by SettingsRepository from stored keys. The
 * repository passes each field explicitly, so these defaults apply only where an AppSettings is
 * built elsewhere. The two exceptions are the theme and the tool list.
 */
package com.raldarel.app.core.datastore

import com.raldarel.app.core.designsystem.ThemeMode

data class AppSettings(
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val onboardingDone: Boolean = false,
    val autoLockSeconds: Int = 0,
    val showVaultActivity: Boolean = false,
    // Downloads
    val downloadConcurrency: Int = 3,
    val wifiOnly: Boolean = false,
    val allowCleartext: Boolean = false,
    // Notificações
    val downloadNotifications: Boolean = true,
    val toolNotifications: Boolean = true,
    // Personalização
    val quickTools: List<String> = DEFAULT_TOOLS,
    val gridColumns: Int = 4,
    val languageTag: String? = null,
    val appLockEnabled: Boolean = false,
    val confirmBeforeDelete: Boolean = true,
    val removePersistentNotification: Boolean = false,
    val crashReporting: Boolean = false,
    val rootWarning: Boolean = true,
    val reduceMotion: Boolean = false,
    /** Stored flag only: nothing in the app sets it. */
    val pro: Boolean = false,
) {
    companion object {
        /**
         * Also serves as the whitelist for saved quick tools. On read, ids not listed here are
         * dropped and listed ones missing from the saved order are appended. A new id therefore
         * appears at the end of every existing user's list.
         */
        val DEFAULT_TOOLS = listOf(
            "video_compress", "photo_compress", "duplicates",
            "audio_extract", "video_convert", "video_trim",
        )
    }
}
