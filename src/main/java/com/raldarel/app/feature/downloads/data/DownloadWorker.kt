package com.raldarel.app.feature.downloads.data

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.R
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.work.Notifications
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

class DownloadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        const val TAG = "downloads"
        const val KEY_ID = "id"
        private const val MAX_ATTEMPTS = 6
    }

    private val app get() = applicationContext as RaldaRelApp
    internal val dao get() = app.container.db.downloads()
    /**
     * Yields IDs 0x1000..0x1FFF, so each download mostly gets its own notification. For example, a
     * hash whose low 12 bits are 0x2A3 gives 0x12A3. A missing id gives 0x1000.
     */
    private val notifId get() = 0x1000 + ((inputData.getString(KEY_ID)?.hashCode() ?: 0) and 0xFFF)

    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(app.getString(R.string.download_preparing), null)

    private fun foreground(text: String, percent: Int?): ForegroundInfo {
        val n = Notifications.progress(
            applicationContext, "downloads",
            app.getString(R.string.notif_downloading), text, percent, "downloads",
        )
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(notifId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(notifId, n)
    }

    override suspend fun doWork(): Result {
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val initial = dao.get(id) ?: return Result.success() // deleted meanwhile
        // Success here means WorkManager will not retry a download that must not run.
        if (initial.status in setOf(DownloadStatus.PAUSED, DownloadStatus.CANCELLED, DownloadStatus.COMPLETED)) {
            return Result.success()
        }

        val settings = app.container.settings
        val limit = settings.current().let { it.downloadConcurrency }
        // Acquired before the try, so the finally releases only a slot that was actually taken.
        DownloadSlots.acquire { limit }
        return try {
            // A failure to go foreground is ignored; the download still runs.
            if (settings.current().downloadNotifications) runCatching { setForeground(foreground(initial.fileName, null)) }
            dao.setStatus(id, DownloadStatus.RUNNING, null, null, now())
            val e0 = dao.get(id) ?: return Result.success()
            if (SocialLinks.supported(e0.url)) {
                val job = currentCoroutineContext()[Job]!!
                val social = app.container.social
                try {
                    val temp = social.download(
                        e0.url,
                        e0.tempPath,
                        { !job.isActive || isStopped },
                        { done, total ->
                            val pct = if (total > 0) ((done * 100) / total).toInt() else null
                            val size = if (total > 0) " · ${humanBytes(done)} / ${humanBytes(total)}"
                                       else " · ${humanBytes(done)}"
                            lastReportAt = 0L
                            persistProgress(id, done, total, "${e0.fileName}$size", pct)
                        },
                    )
                    finish(e0, temp, temp.length())
                } catch (c: CancellationException) {
                    throw c
                } catch (x: LocalSocialException) {
                    // A user stop becomes a coroutine cancellation, so the outer handler requeues
                    // the row instead of marking it failed.
                    if (x.reason == "cancelled") throw CancellationException()
                    fail(e0, if (x.reason == "no_space") "NO_SPACE" else "SOCIAL_UNAVAILABLE")
                } catch (io: IOException) {
                    retryOrFail(e0, "NETWORK")
                }
            } else transfer(e0)
        } catch (c: CancellationException) {
            // Only a RUNNING row goes back to QUEUED so it can run again. A row that was paused or
            // cancelled meanwhile keeps its status.
            dao.get(id)?.let { if (it.status == DownloadStatus.RUNNING) dao.setStatus(id, DownloadStatus.QUEUED, null, null, now()) }
            throw c
        } finally {
            DownloadSlots.release()
        }
    }
}
