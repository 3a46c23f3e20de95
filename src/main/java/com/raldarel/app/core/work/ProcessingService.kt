/*
 * Runs as a foreground service so on-device processing can continue while the app is not in view.
 * ensureStarted starts it, onStartCommand at once promotes it with an indeterminate progress
 * notification on the processing channel, and stop or onTimeout end it. The service holds no job
 * state.
 */
package com.raldarel.app.core.work

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.raldarel.app.R

/**
 * Foreground service that keeps on-device media processing running.
 */
class ProcessingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification: Notification = Notifications.progress(
            ctx = this,
            channel = Notifications.CH_PROCESSING,
            title = getString(R.string.notif_processing),
            text = getString(R.string.notif_processing_text),
            percent = null,
            route = "tools",
        )
        // Android 15 and later use the media-processing type, Android 10 to 14 data sync, and
        // older versions pass 0, since foreground service types begin at Android 10.
        val type =
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                else -> 0
            }
        // 8192 is the notification id; if promotion throws, for example when a foreground start is
        // refused, the service stops.
        val started =
            runCatching { ServiceCompat.startForeground(this, 8192, notification, type) }
                .isSuccess
        if (!started) {
            // Could not enter the foreground; stop instead of running in the background.
            stopSelf()
        }
        // Not sticky: if the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }

    /** The foreground-service time limit was reached; stop the service. */
    @RequiresApi(35)
    override fun onTimeout(
        startId: Int,
        fgsType: Int,
    ) = stopSelf()

    companion object {
        fun ensureStarted(ctx: Context) {
            // Start failures are swallowed, so callers learn nothing if the start is refused.
            runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, ProcessingService::class.java))
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ProcessingService::class.java))
        }
    }
}
