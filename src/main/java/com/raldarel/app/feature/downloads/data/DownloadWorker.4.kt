package com.raldarel.app.feature.downloads.data

import android.content.Context
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.raldarel.app.R
import com.raldarel.app.core.common.FileNames
import com.raldarel.app.core.common.MimeSniffer
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.security.readFullyPublic
import com.raldarel.app.core.work.Notifications
import com.raldarel.app.feature.vault.data.toHex
import java.io.File
import java.io.IOException
import java.security.MessageDigest

// This file is one excerpt of the DownloadWorker class; the rest of the class is
// elsewhere. This part holds the finish step: it verifies the downloaded file,
// sniffs its type, saves it to storage and records the result.
//
// Members used here, declared in other parts:
//   private fun getApp(): RaldaRelApp
//   fun getDao(): DownloadDao
//   private fun getNotifId(): Int
//   fun now(): Long
//   suspend fun fail(entity: DownloadEntity, code: String, message: String? = null, retryable: Boolean = false): ListenableWorker.Result
class DownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Runs once the whole body is in temp; every failure path returns before temp is deleted, so
     * the file is kept then.
     */
    private suspend fun finish(entity: DownloadEntity, temp: File, totalBytes: Long): Result {
        // Optional SHA-256 verification; a mismatch fails the download.
        val expected = entity.expectedSha256
        if (expected != null) {
            // Hashes in 64 KiB chunks so large files never sit in memory at once.
            val md = MessageDigest.getInstance("SHA-256")
            temp.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            val actual = md.digest().toHex()
            // A plain string comparison, so expectedSha256 must use the same hex letter case as
            // toHex.
            if (actual != expected) {
                return fail(entity, "CHECKSUM_MISMATCH", retryable = true)
            }
        }

        // Detect the MIME type from the first bytes of the file.
        val head = ByteArray(64)
        // headLength can be under 64 for short files; sniff is told how many bytes are valid.
        val headLength = temp.inputStream().use { it.readFullyPublic(head) }
        val sniffed: MimeSniffer.Result? = MimeSniffer.sniff(head, headLength)
        // A declared application/octet-stream counts as unknown, so the sniffed type replaces it
        // when there is one.
        val mime = entity.mimeType?.takeIf { it != "application/octet-stream" }
            ?: sniffed?.mime
            ?: "application/octet-stream"

        // No extension? Add one from the detected content.
        val desired = FileNames.sanitize(entity.fileName, "download")
        val name = if (FileNames.extension(desired).isNotEmpty()) {
            desired
        } else {
            // The sniffed extension wins over the one mapped from the MIME type.
            val ext = sniffed?.extension ?: MimeSniffer.extensionForMime(mime)
            if (ext != null) "$desired.$ext" else desired
        }

        // Save it through the media store (copying the temp file across); if we lack
        // permission, fall back to the app's own downloads folder.
        val uri = try {
            getApp().container.media.saveNew(name, mime, pending = true) { out ->
                temp.inputStream().use { it.copyTo(out) }
            }
        } catch (e: SecurityException) {
            // getExternalFilesDir returns null when external storage is unavailable, so internal
            // storage is used then.
            val dir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: applicationContext.filesDir
            val finalName = FileNames.resolveConflict(name) { nm -> File(dir, nm).exists() }
            val dst = File(dir, finalName)
            // With overwrite off, a file created after the name check makes the copy throw instead
            // of replacing it.
            temp.copyTo(dst, overwrite = false)
            // The authority must match a FileProvider declared for this package.
            FileProvider.getUriForFile(applicationContext, "${applicationContext.packageName}.files", dst)
        } catch (e: IOException) {
            // A full disk is reported separately from other save errors.
            return if ((e.message ?: "").contains("ENOSPC")) {
                fail(entity, "NO_SPACE")
            } else {
                fail(entity, "SAVE_FAILED", e.message)
            }
        }

        temp.delete()
        val doneAt = now()
        val dao = getDao()
        // Re-read the row to pick up its current address.
        val latest = getDao().get(entity.id)
        val completed = entity.copy(
            fileName = name,
            mimeType = mime,
            totalBytes = totalBytes,
            downloadedBytes = totalBytes,
            status = DownloadStatus.COMPLETED,
            savedUri = uri.toString(),
            // Prefer the stored row's address over the one this run started with.
            url = latest?.url ?: entity.url,
            errorCode = null, errorMessage = null,
            startedAt = doneAt, completedAt = doneAt, startedAtMs = 0L,
        )
        dao.upsert(completed)
        getApp().container.db.operations().insert(
            OperationEntity(
                type = OperationType.DOWNLOAD,
                name = name,
                count = 1,
                bytes = totalBytes,
                resultUri = uri.toString(),
                createdAt = doneAt,
            ),
        )
        getApp().container.telemetry.count("download_ok")
        Notifications.result(
            applicationContext,
            getNotifId(),
            applicationContext.getString(R.string.download_complete_title),
            name,
            "downloads/${entity.id}",
        )
        return Result.success()
    }
}
