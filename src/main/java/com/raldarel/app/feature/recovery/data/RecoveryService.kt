/*
 * Keeps the process in the foreground while the restorer copies files, then stops itself.
 * onStartCommand posts a progress notification and enters the foreground, then waits on the
 * restorer's copyState until running is false and stops for that start id. start only reports
 * whether the system accepted the start request.
 */
package com.raldarel.app.feature.recovery.data

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.raldarel.app.R
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.work.Notifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the app alive while [RecoveryRestorer] copies restored files.
 * It stops itself once the restorer's copy run is no longer running.
 */
class RecoveryService : Service() {
    /**
     * Main-dispatcher scope for the wait; cancelled in onDestroy so the waiting coroutine ends
     * with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Notifications.progress(
            ctx = this,
            channel = Notifications.CH_PROCESSING,
            title = getString(R.string.rec_background_restore),
            text = getString(R.string.rec_background_copy_progress),
            percent = null,
            route = "recover",
        )
        // The data-sync foreground type exists only from Android Q; older releases pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        // If entering the foreground throws, the service stops at once and asks not to be
        // restarted.
        if (runCatching { ServiceCompat.startForeground(this, 8193, notification, type) }.isFailure) {
            stopSelf()
            return START_NOT_STICKY
        }
        val restorer = (application as? RaldaRelApp)?.container?.restorer
        scope.launch {
            // With no restorer this yields null at once and the service stops right away;
            // otherwise it suspends until copyState reports not running.
            restorer?.copyState?.first { !it.running }
            // Stops only if startId is the latest start, so a newer start request keeps the
            // service alive.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /** False when the system refuses the start (e.g. a background start is not allowed). */
        fun start(context: Context): Boolean = runCatching {
            ContextCompat.startForegroundService(context, Intent(context, RecoveryService::class.java))
        }.isSuccess
    }
}
