/*
 * Keeps database download rows and WorkManager jobs in step, each row owning a random id, a temp
 * file under partialDir and a unique work request named from that id. Row changes come first in
 * enqueue, pause and resume, while cancel and remove stop the work first. reconcile reschedules
 * active rows whose work has finished or is absent.
 */
package com.raldarel.app.feature.downloads.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.raldarel.app.core.database.AppDatabase
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow

class DownloadRepository(private val context: Context, private val db: AppDatabase) {
    private val dao = db.downloads()
    private val wm: WorkManager get() = WorkManager.getInstance(context)
    /**
     * Created when the repository is built, so temp paths from enqueue point into an existing
     * directory.
     */
    val partialDir = File(context.filesDir, "downloads-partial").apply { mkdirs() }

    val all: Flow<List<DownloadEntity>> = dao.observeAll()
    fun observe(id: String) = dao.observe(id)

    suspend fun enqueue(analysis: Analysis, fileName: String, wifiOnly: Boolean, expectedSha256: String?): String {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // A checksum is trimmed and lowercased, then kept only if it is exactly 64 hex characters;
        // a 63-character or non-hex value is stored as null.
        dao.upsert(DownloadEntity(
            id = id,
            url = analysis.finalUrl,
            fileName = fileName,
            mimeType = analysis.mimeType,
            totalBytes = analysis.sizeBytes,
            etag = analysis.etag,
            lastModified = analysis.lastModified,
            supportsResume = analysis.supportsResume,
            tempPath = File(partialDir, "$id.part").absolutePath,
            wifiOnly = wifiOnly,
            expectedSha256 = expectedSha256
                ?.trim()
                ?.lowercase()
                ?.takeIf { Regex("[0-9a-f]{64}").matches(it) },
            insecure = analysis.insecure,
            createdAt = now,
            updatedAt = now,
        ))
        // The row is written first, so it exists when the work for this id is enqueued.
        schedule(id, wifiOnly)
        return id
    }

    private fun schedule(id: String, wifiOnly: Boolean) {
        // Wi-Fi-only downloads need an unmetered network, and retries back off exponentially from
        // 15 seconds.
        val req = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(DownloadWorker.KEY_ID to id))
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                .setRequiresStorageNotLow(true)
                .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag(DownloadWorker.TAG)
            .build()
        // REPLACE cancels existing work of the same name, so rescheduling an id restarts it rather
        // than adding a second job.
        wm.enqueueUniqueWork(workName(id), ExistingWorkPolicy.REPLACE, req)
    }

    private fun workName(id: String) = "download-$id"

    suspend fun pause(id: String) {
        dao.setStatus(id, DownloadStatus.PAUSED, null, null, System.currentTimeMillis())
        wm.cancelUniqueWork(workName(id))
    }

    suspend fun resume(id: String) {
        // An unknown id returns without effect, and the stored wifiOnly choice is reused.
        val entity = dao.get(id) ?: return
        dao.setStatus(id, DownloadStatus.QUEUED, null, null, System.currentTimeMillis())
        schedule(id, entity.wifiOnly)
    }

    suspend fun retry(id: String) { resume(id) }

    suspend fun cancel(id: String) {
        // Work is cancelled even when no row exists for the id.
        wm.cancelUniqueWork(workName(id))
        val entity = dao.get(id) ?: return
        File(entity.tempPath).delete()
        // The .social directory and .assembling file derived from the temp path go too, and the
        // row stays as CANCELLED.
        File("${entity.tempPath}.social").deleteRecursively()
        File("${entity.tempPath}.assembling").delete()
        dao.setStatus(id, DownloadStatus.CANCELLED, null, null, System.currentTimeMillis())
    }

    suspend fun remove(id: String) {
        wm.cancelUniqueWork(workName(id))
        dao.get(id)?.let {
            File(it.tempPath).delete()
            File("${it.tempPath}.social").deleteRecursively()
            File("${it.tempPath}.assembling").delete()
        }
        // Unlike cancel, the row itself is deleted.
        dao.delete(id)
    }

    suspend fun rename(id: String, newName: String) {
        dao.get(id)?.let { dao.upsert(it.copy(fileName = newName, updatedAt = System.currentTimeMillis())) }
    }

    suspend fun clearFinished() {
        dao.clearFinished()
    }

    // Re-enqueue any active rows that have no unfinished work
    suspend fun reconcile() {
        dao.active().forEach { e ->
            val infos = runCatching {
                // get() blocks until the query completes, and any failure counts as no work.
                wm.getWorkInfosForUniqueWork(workName(e.id)).get()
            }.getOrDefault(emptyList())
            // all on an empty list is true, so a row with no recorded work is rescheduled too.
            if (infos.all { it.state.isFinished }) schedule(e.id, e.wifiOnly)
        }
    }
}
