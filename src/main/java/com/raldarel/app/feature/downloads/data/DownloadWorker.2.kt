package com.raldarel.app.feature.downloads.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.work.Notifications
import java.io.File

class DownloadWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    fun now(): Long = System.currentTimeMillis()

    /** Real connectivity: an active network with INTERNET capability. */
    private fun online(): Boolean {
        val cm = applicationContext.getSystemService(ConnectivityManager::class.java)
        // A missing active network or missing capabilities counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Terminal failure policy: delete the partial temp file when asked, persist
     * the [code] (and an optional [detail] reason), then record the failure
     * counters and fire the failed notification (fileName only).
     */
    private suspend fun fail(
        e: DownloadEntity,
        code: String,
        detail: String? = null,
        deleteTemp: Boolean = false,
    ): Result {
        // The result of delete() is ignored, so an already-missing temp file does not stop the
        // failure path.
        if (deleteTemp) File(e.tempPath).delete()
        dao.setStatus(e.id, DownloadStatus.FAILED, code, detail, now())
        val m = app.container.telemetry
        m.count("download_fail")
        m.count("error:download")
        Notifications.result(
            applicationContext,
            notifId,
            applicationContext.getString(com.raldarel.app.R.string.download_failed_title),
            e.fileName,
            "downloads"
        )
        return Result.failure()
    }

    /**
     * Transient failure policy: no connectivity ⇒ WAITING_NETWORK and retry;
     * otherwise back off until the 6th attempt, then FAILED. The temp file is
     * kept on every path here.
     */
    private suspend fun retryOrFail(e: DownloadEntity, code: String): Result {
        // The offline check comes first, so retries while offline never reach the attempt limit
        // and never fail.
        if (!online()) {
            dao.setStatus(e.id, DownloadStatus.WAITING_NETWORK, "NETWORK", null, now())
            return Result.retry()
        }
        // runAttemptCount starts at 0, so runs with counts 0–4 retry and the run with count 5 (the
        // sixth) fails.
        if (runAttemptCount + 1 >= 6) return fail(e, code)
        // The code is stored even while queued, so the last transient reason stays visible during
        // backoff.
        dao.setStatus(e.id, DownloadStatus.QUEUED, code, null, now())
        return Result.retry()
    }

}
