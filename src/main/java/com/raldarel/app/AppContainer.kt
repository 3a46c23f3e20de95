/*
 * Builds every shared service once from the application context, passing earlier services into
 * later ones. Property initializers run top to bottom, so each service must be declared below
 * everything it takes. All background work shares one coroutine scope. The vault repository is
 * assigned last, in the init block, because the session's clear callback refers to it before it
 * exists.
 */
package com.raldarel.app

import android.content.Context
import android.net.Uri
import com.raldarel.app.core.ads.AdsManager
import com.raldarel.app.core.database.AppDatabase
import com.raldarel.app.core.datastore.SettingsRepository
import com.raldarel.app.core.push.PushNotifications
import com.raldarel.app.core.remoteconfig.RemoteConfigRepository
import com.raldarel.app.core.storage.MediaStoreRepository
import com.raldarel.app.core.telemetry.Telemetry
import com.raldarel.app.core.update.AppUpdates
import com.raldarel.app.core.work.ToolJobManager
import com.raldarel.app.feature.downloads.data.DownloadAnalyzer
import com.raldarel.app.feature.downloads.data.DownloadRepository
import com.raldarel.app.feature.downloads.data.LocalSocialVideoEngine
import com.raldarel.app.feature.library.data.DuplicateFinder
import com.raldarel.app.feature.recovery.data.RecoveryRestorer
import com.raldarel.app.feature.recovery.data.RecoveryScanner
import com.raldarel.app.feature.vault.data.VaultManager
import com.raldarel.app.feature.vault.data.VaultRepository
import com.raldarel.app.feature.vault.data.VaultSession
import com.raldarel.app.feature.vault.data.VaultTasks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

/** Manual DI container — resolves services from application context. */
class AppContainer(context: Context) {

    /**
     * The application context is kept so that long-lived services never hold on to an Activity.
     */
    val appContext: Context = context.applicationContext
    /**
     * With a SupervisorJob, a child coroutine that fails does not cancel the scope or its other
     * children.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val db: AppDatabase = AppDatabase.build(appContext)
    val settings: SettingsRepository = SettingsRepository(appContext)
    val push: PushNotifications = PushNotifications(appContext)
    val media: MediaStoreRepository = MediaStoreRepository(appContext)
    /**
     * The lambda reads `vault` only when it is invoked. If the session called it during
     * construction, before the init block assigns `vault`, the lateinit access would throw.
     */
    val session: VaultSession = VaultSession({ vault.clearShares() })
    val vaultManager: VaultManager = VaultManager(appContext, session, settings)
    val downloads: DownloadRepository = DownloadRepository(appContext, db)
    val social: LocalSocialVideoEngine = LocalSocialVideoEngine(appContext)
    val analyzer: DownloadAnalyzer = DownloadAnalyzer(social = social)
    /**
     * The scanner receives the shared scope and so runs its work there.
     */
    val recoveryScanner: RecoveryScanner = RecoveryScanner(appContext, db, media, scope)
    val restorer: RecoveryRestorer = RecoveryRestorer(appContext, db, media)
    val duplicates: DuplicateFinder = DuplicateFinder(appContext, db)
    val jobs: ToolJobManager = ToolJobManager(appContext, scope)
    val remoteConfig: RemoteConfigRepository = RemoteConfigRepository(appContext)
    /**
     * AdsManager is declared after settings, scope and remoteConfig, so all three are already
     * built when it is created.
     */
    val ads: AdsManager = AdsManager(appContext, settings, scope, remoteConfig)
    // Telemetry takes its country from remote config.
    val telemetry: Telemetry = Telemetry(appContext) { remoteConfig.country }
    val updates: AppUpdates = AppUpdates(appContext)

    /** Uris queued for import into the vault. */
    val vaultInbox = MutableStateFlow<List<Uri>>(emptyList())

    /**
     * The private setter means only this container can assign the field.
     */
    lateinit var vault: VaultRepository
        private set
    lateinit var vaultTasks: VaultTasks
        private set

    /**
     * The init block runs after all the property initializers above, so db, session and media are
     * ready.
     */
    init {
        vault = VaultRepository(appContext, db, session, media)
        // VaultTasks is built from `vault`, so it must be assigned after it.
        vaultTasks = VaultTasks(vault, scope)
    }
}
