/*
 * Runs one queued download as background work, by id from the input data, and moves its row from
 * RUNNING to COMPLETED, FAILED, QUEUED or WAITING_NETWORK. doWork takes a concurrency slot and
 * sends social links to the social downloader and other URLs to transfer, which resumes a temp
 * file over HTTP and follows redirects by hand. Both paths end in finish, fail or retryOrFail,
 * which write the row and decide whether WorkManager retries. finish checks the optional checksum,
 * picks a MIME type and name, saves the file and logs the operation. Progress goes to the row and
 * to an optional foreground notification, about every 600 ms.
 */
package com.raldarel.app.feature.downloads.data

import android.content.Context
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.raldarel.app.R
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.common.FileNames
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.common.HttpHeaders
import com.raldarel.app.core.common.MimeSniffer
import com.raldarel.app.core.common.UrlValidator
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.network.Http
import com.raldarel.app.core.security.readFullyPublic
import com.raldarel.app.core.work.Notifications
import com.raldarel.app.feature.vault.data.toHex
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import okhttp3.Request

/**
 * Each worker instance handles one download, so lastReportAt and notifId belong to that one run.
 */
class DownloadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        /**
         * KEY_ID is the input-data key that holds the download row id; doWork fails at once
         * without it.
         */
        const val TAG = "downloads"
        const val KEY_ID = "id"
        /**
         * Caps attempts for transient errors; see retryOrFail for how it is compared.
         */
        private const val MAX_ATTEMPTS = 6

        /** The shared client without its own redirect handling, so [transfer] sees each hop. */
        private val client by lazy { Http.client.newBuilder().followRedirects(false).build() }
    }

    private val app get() = applicationContext as RaldaRelApp
    internal val dao get() = app.container.db.downloads()
    /**
     * The id's hash, masked to 12 bits, gives a notification id from 0x1000 to 0x1FFF, so progress
     * and result notices for one download share an id. Different ids can collide.
     */
    private val notifId get() = 0x1000 + ((inputData.getString(KEY_ID)?.hashCode() ?: 0) and 0xFFF)

    /**
     * WorkManager calls this for the first foreground notice, which has no percent yet.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(app.getString(R.string.download_preparing), null)

    /**
     * On Android Q and later the foreground info also declares the data-sync service type; older
     * versions take only the id and notification.
     */
    private fun foreground(text: String, percent: Int?): ForegroundInfo {
        val n = Notifications.progress(
            applicationContext, "downloads",
            app.getString(R.string.notif_downloading), text, percent, "downloads",
        )
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(notifId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(notifId, n)
    }

    /**
     * Rows in PAUSED, CANCELLED or COMPLETED end as success without work, and so does a missing
     * row, so a stale run doesn't resume them.
     */
    override suspend fun doWork(): Result {
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val initial = dao.get(id) ?: return Result.success() // deleted meanwhile
        if (initial.status in setOf(DownloadStatus.PAUSED, DownloadStatus.CANCELLED, DownloadStatus.COMPLETED)) {
            return Result.success()
        }

        val settings = app.container.settings
        // The limit is read through a lambda, so a changed concurrency setting applies while
        // waiting. Every acquire is matched by the release in the finally block, on every exit
        // path.
        DownloadSlots.acquire { settings.current().downloadConcurrency }
        return try {
            // A failure to go foreground is ignored; the download still runs.
            if (settings.current().downloadNotifications) runCatching { setForeground(foreground(initial.fileName, null)) }
            dao.setStatus(id, DownloadStatus.RUNNING, null, null, now())
            // The row is re-read after the RUNNING write, and work continues from this copy.
            val e0 = dao.get(id) ?: return Result.success()
            if (SocialLinks.supported(e0.url)) {
                // The stop predicate below checks this job and isStopped, so the social downloader
                // stops when WorkManager cancels or stops the work.
                val job = currentCoroutineContext()[Job]!!
                val social = app.container.social
                try {
                    val temp = social.download(
                        e0.url,
                        e0.tempPath,
                        { job.isActive && !isStopped },
                        { done, total ->
                            val pct = if (total > 0) ((done * 100) / total).toInt() else null
                            val size = if (total > 0) " · ${humanBytes(done)} / ${humanBytes(total)}"
                                       else " · ${humanBytes(done)}"
                            lastReportAt = 0L
                            persistProgress(id, done, total, "${e0.fileName}$size", pct)
                        },
                    )
                    // The size passed on is the temp file's length, since the social path reports
                    // no separate total to finish.
                    finish(e0, temp, temp.length())
                } catch (c: CancellationException) {
                    throw c
                } catch (x: LocalSocialException) {
                    // A cancelled social download is turned into a cancellation, so the outer
                    // handler puts a RUNNING row back to QUEUED instead of failing it.
                    if (x.reason == "cancelled") throw CancellationException()
                    fail(e0, if (x.reason == "no_space") "NO_SPACE" else "SOCIAL_UNAVAILABLE")
                } catch (io: IOException) {
                    retryOrFail(e0, "NETWORK")
                }
            } else transfer(e0)
        } catch (c: CancellationException) {
            // Only a row still RUNNING is requeued; a status another component set meanwhile, such
            // as PAUSED or CANCELLED, is kept. The exception is rethrown so the coroutine ends as
            // cancelled.
            dao.get(id)?.let { if (it.status == DownloadStatus.RUNNING) dao.setStatus(id, DownloadStatus.QUEUED, null, null, now()) }
            throw c
        } finally {
            DownloadSlots.release()
        }
    }

    fun now(): Long = System.currentTimeMillis()

    /**
     * Shared by persistProgress to throttle writes; transfer keeps its own lastTick instead.
     */
    private var lastReportAt = 0L

    private fun humanBytes(n: Long): String = Formatters.bytes(n)

    /** Social progress: the row and the notification, at most every 600 ms; called off the main thread. */
    private fun persistProgress(id: String, done: Long, total: Long, text: String, percent: Int?) {
        val t = now()
        if (t - lastReportAt < 600) return
        lastReportAt = t
        // The progress callback is not a suspend function, so the suspend DAO write and
        // setForeground run blocking on its calling thread.
        runBlocking {
            dao.progress(id, done, total, 0L, t)
            if (app.container.settings.current().downloadNotifications) runCatching { setForeground(foreground(text, percent)) }
        }
    }

    /** Real connectivity: an active network with INTERNET capability. */
    private fun online(): Boolean {
        val cm = applicationContext.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return false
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
        if (deleteTemp) File(e.tempPath).delete()
        // FAILED is written before the counters and notice, so the row shows the error even if a
        // later step throws.
        dao.setStatus(e.id, DownloadStatus.FAILED, code, detail, now())
        val m = app.container.telemetry
        m.count("download_fail")
        m.count("error:download")
        Notifications.result(
            applicationContext,
            notifId,
            applicationContext.getString(R.string.download_failed_title),
            e.fileName,
            "downloads"
        )
        // A failure result tells WorkManager not to run this work again.
        return Result.failure()
    }

    /**
     * Transient failure policy: no connectivity ⇒ WAITING_NETWORK and retry;
     * otherwise back off until the 6th attempt, then FAILED. The temp file is
     * kept on every path here.
     */
    private suspend fun retryOrFail(e: DownloadEntity, code: String): Result {
        // Offline takes priority over the attempt count, so a run without a network never uses up
        // attempts into FAILED.
        if (!online()) {
            dao.setStatus(e.id, DownloadStatus.WAITING_NETWORK, "NETWORK", null, now())
            return Result.retry()
        }
        // runAttemptCount starts at 0, so the run with count 5 gives 6 ≥ 6 and fails; runs with
        // counts 0 to 4 requeue and retry.
        if (runAttemptCount + 1 >= MAX_ATTEMPTS) return fail(e, code)
        dao.setStatus(e.id, DownloadStatus.QUEUED, code, null, now())
        return Result.retry()
    }

    // ── transfer ────────────────────────────────────────────────────────

    private suspend fun transfer(initial: DownloadEntity): Result {
        var e = initial
        val temp = File(e.tempPath)
        // A resumable row continues from the temp file's length; for example a 3,000,000-byte temp
        // file makes the request start at byte 3,000,000.
        var start = if (temp.exists() && e.supportsResume) temp.length() else 0L
        // Without resume support the old partial file is dropped, so the write below starts a new
        // file.
        if (!e.supportsResume) temp.delete()

        val requestBuilder = Request.Builder()
            .url(e.url)
            .header("User-Agent", Http.USER_AGENT)
        // The resume headers depend on the start offset and the stored ETag and Last-Modified, so
        // the server can tell if the stored copy is still current.
        ResumePolicy.resumeHeaders(start, e.etag, e.lastModified)
            .forEach { (k, v) -> requestBuilder.header(k, v) }

        val resp = try {
            var r = client.newCall(requestBuilder.build()).execute()
            // Redirects are followed here, at most two, and each hop's target must pass the same
            // policy as the entered URL before it is requested.
            repeat(2) {
                // Only a redirect response with a Location header gives a next hop, resolved
                // against the current request URL; other responses skip the iteration. After two
                // hops any further redirect response is passed on as it is.
                val next = r.header("Location")?.takeIf { r.isRedirect }?.let { r.request.url.resolve(it) } ?: return@repeat
                r.close()
                // The redirect target is checked with the same insecure flag as the row, before
                // any request is sent to it.
                if (UrlValidator.validate(next.toString(), e.insecure) is UrlValidator.Verdict.Rejected) return fail(e, "INSECURE_REDIRECT")
                r = client.newCall(r.request.newBuilder().url(next).build()).execute()
            }
            r
        } catch (ex: IOException) {
            // Connection and read errors before any response count as transient, so they go
            // through the retry policy.
            return retryOrFail(e, "NETWORK")
        }

        resp.use { response ->
            if (response.request.url.scheme == "http" && !e.insecure) {
                return fail(e, "INSECURE_REDIRECT")
            }

            var total = e.totalBytes
            // The response code, the start from Content-Range, the local offset and the known
            // total pick one action; any action that returns leaves this block through resp.use,
            // which closes the response.
            when (val action = ResumePolicy.evaluate(
                response.code,
                HttpHeaders.startFromContentRange(response.header("Content-Range")),
                start, total,
            )) {
                ResumePolicy.Action.APPEND ->
                    HttpHeaders.totalFromContentRange(response.header("Content-Range"))?.let { total = it }
                // When restarting, any partial bytes are deleted and the row's representation
                // (length, validators, range support) is replaced from this response, so the next
                // resume uses the new values.
                ResumePolicy.Action.RESTART_FROM_ZERO -> {
                    if (start > 0) temp.delete()
                    start = 0L
                    // A missing or unparsable Content-Length makes the total -1, which turns off
                    // the space check and the short-read check below.
                    total = response.header("Content-Length")?.toLongOrNull() ?: -1L
                    e = e.copy(
                        totalBytes = total,
                        etag = response.header("ETag"),
                        lastModified = response.header("Last-Modified"),
                        supportsResume = response.header("Accept-Ranges")
                            ?.contains("bytes", ignoreCase = true) == true,
                    )
                    dao.representation(e.id, e.etag, e.lastModified, total, e.supportsResume, now())
                }
                ResumePolicy.Action.ALREADY_COMPLETE ->
                    return finish(e, temp, total)
                // The partial file is deleted in both range cases, so the next attempt starts from
                // byte 0.
                ResumePolicy.Action.RANGE_MISMATCH -> {
                    temp.delete()
                    return retryOrFail(e, "RANGE_MISMATCH")
                }
                ResumePolicy.Action.RANGE_INVALID -> {
                    temp.delete()
                    return retryOrFail(e, "RANGE_INVALID")
                }
                // Auth, not-found and other client errors are final and delete the partial file,
                // since retrying would not change the answer.
                ResumePolicy.Action.FAIL_UNAUTHORIZED ->
                    return fail(e, "UNAUTHORIZED", response.code.toString(), deleteTemp = true)
                ResumePolicy.Action.FAIL_NOT_FOUND ->
                    return fail(e, "NOT_FOUND", response.code.toString(), deleteTemp = true)
                ResumePolicy.Action.FAIL_CLIENT ->
                    return fail(e, "HTTP", response.code.toString(), deleteTemp = true)
                ResumePolicy.Action.RETRY_SERVER ->
                    return retryOrFail(e, "SERVER_${response.code}")
            }

            // Space check: don't start what we can't finish.
            if (total > 0) {
                val free = app.container.media.appFreeBytes(temp.parentFile!!)
                // The remaining bytes plus a 20,000,000-byte margin must be free; for a total of
                // 100,000,000 bytes with 30,000,000 already present, 90,000,000 bytes are needed.
                if (free < (total - start) + 20_000_000L) {
                    return fail(e, "NO_SPACE")
                }
            }

            // The starting offset is stored with a rate of 0 before reading, so the UI shows
            // resumed progress at once.
            dao.progress(e.id, start, total, 0L, now())

            try {
                val input = response.body.byteStream()
                // Append mode is used only when resuming, so a restart overwrites the file from
                // the start.
                FileOutputStream(temp, start > 0).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var downloaded = start
                    var sinceCheckpoint = start
                    var lastTick = now()
                    var rateEma = 0L
                    while (true) {
                        // Cancellation and WorkManager stops are checked before each 64 KiB read,
                        // so a stop takes effect within one buffer.
                        currentCoroutineContext().ensureActive()
                        if (isStopped) throw CancellationException("stopped")
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        val t = now()
                        if (t - lastTick >= 600) {
                            // The rate is bytes since the last checkpoint per second; 1,200,000
                            // bytes in 600 ms gives 2,000,000 B/s.
                            val inst = (downloaded - sinceCheckpoint) * 1000L / (t - lastTick)
                            // The first sample sets the rate; later ones weight the old value 70%
                            // and the new 30%, so 1,000 and 2,000 give (7,000 + 6,000) / 10 =
                            // 1,300.
                            rateEma = if (rateEma == 0L) inst else (rateEma * 7 + inst * 3) / 10
                            lastTick = t
                            sinceCheckpoint = downloaded
                            dao.progress(e.id, downloaded, total, rateEma, t)
                            val s = app.container.settings.current()
                            if (s.downloadNotifications) {
                                val pct = if (total > 0) (downloaded * 100 / total).toInt() else null
                                // A failed notification update must not stop the download.
                                runCatching { setForeground(foreground(e.fileName, pct)) }
                            }
                        }
                    }
                    out.flush()
                    // The final count is stored with rate 0 before checking, so the row matches
                    // the file even when the run then retries.
                    dao.progress(e.id, downloaded, total, 0L, now())

                    // A stream that ends before the known total is treated as interrupted; the
                    // partial file stays so a resumable download can continue next attempt.
                    if (total > 0 && downloaded < total) {
                        return retryOrFail(e, "INTERRUPTED")
                    }
                    // With an unknown total, the bytes actually received become the final size.
                    return finish(e, temp, if (total > 0) total else downloaded)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (io: IOException) {
                val msg = io.message ?: ""
                // Disk-full errors are told apart only by their message text; every other
                // IOException is treated as a network failure.
                return if (msg.contains("ENOSPC") || msg.contains("No space", true)) {
                    fail(e, "NO_SPACE")
                } else {
                    retryOrFail(e, "NETWORK")
                }
            }
        }
    }

    private suspend fun finish(entity: DownloadEntity, temp: File, totalBytes: Long): Result {
        // Optional SHA-256 verification; a mismatch fails the download.
        val expected = entity.expectedSha256
        // When no checksum is stored, this step is skipped. On a mismatch fail is called without
        // deleteTemp, so the temp file stays.
        if (expected != null) {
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
            // This is an exact string compare, so the stored hash must use the same hex form that
            // toHex produces.
            if (actual != expected) {
                return fail(entity, "CHECKSUM_MISMATCH")
            }
        }

        // Detect the MIME type from the first bytes of the file.
        val head = ByteArray(64)
        // Up to 64 leading bytes are read; headLength tells the sniffer how many are valid for
        // short files.
        val headLength = temp.inputStream().use { readFullyPublic(it, head) }
        val sniffed = MimeSniffer.sniff(head, headLength)
        // A stored type other than the generic octet-stream wins; otherwise the sniffed type is
        // used, and octet-stream is kept only when both fail.
        val mime = entity.mimeType?.takeIf { it != "application/octet-stream" }
            ?: sniffed?.mime
            ?: "application/octet-stream"

        // No extension? Add one from the detected content.
        val desired = FileNames.sanitize(entity.fileName, "download")
        val name = if (FileNames.extension(desired).isNotEmpty()) {
            desired
        } else {
            val ext = sniffed?.extension ?: MimeSniffer.extensionForMime(mime)
            if (ext != null) "$desired.$ext" else desired
        }

        // Save it through the media store (copying the temp file across); if we lack
        // permission, fall back to the app's own downloads folder.
        val uri = try {
            // The save callback copies the whole temp file into the stream the media layer
            // supplies.
            app.container.media.saveNew(name, mime) { out ->
                temp.inputStream().use { it.copyTo(out) }
            }
        } catch (e: SecurityException) {
            // When the app's external downloads folder is unavailable, internal storage is used.
            val dir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: applicationContext.filesDir
            // A free name is chosen by testing candidates against files already in the folder, and
            // copyTo is told not to overwrite.
            val finalName = FileNames.resolveConflict(name) { nm -> File(dir, nm).exists() }
            val dst = File(dir, finalName)
            temp.copyTo(dst, overwrite = false)
            // The authority must match a FileProvider declared with the package name plus
            // ".files", or this call throws.
            FileProvider.getUriForFile(applicationContext, "${applicationContext.packageName}.files", dst)
        } catch (e: IOException) {
            // A full disk is reported separately from other save errors.
            return if ((e.message ?: "").contains("ENOSPC")) {
                fail(entity, "NO_SPACE")
            } else {
                fail(entity, "SAVE_FAILED", e.message)
            }
        }

        // The temp file is deleted only after a save succeeds; every failure above keeps it.
        temp.delete()
        val doneAt = now()
        // Re-read the row to pick up its current address.
        val latest = dao.get(entity.id)
        // The completed row is built from this run's entity, so fields changed in the database
        // during the run are replaced, except the URL taken from the re-read row.
        val completed = entity.copy(
            fileName = name,
            mimeType = mime,
            totalBytes = totalBytes,
            downloadedBytes = totalBytes,
            status = DownloadStatus.COMPLETED,
            destinationUri = uri.toString(),
            // Prefer the stored row's address over the one this run started with.
            url = latest?.url ?: entity.url,
            errorCode = null, errorDetail = null,
            updatedAt = doneAt, completedAt = doneAt,
        )
        // Upsert writes the whole completed row in one step, so status, size and destination
        // change together.
        dao.upsert(completed)
        // Each completed download also adds one operation entry with its size and output URI.
        app.container.db.operations().insert(
            OperationEntity(
                type = OperationType.DOWNLOAD,
                title = name,
                successCount = 1,
                bytes = totalBytes,
                outputUri = uri.toString(),
                timestamp = doneAt,
            ),
        )
        app.container.telemetry.count("download_ok")
        // The result notice reuses notifId, so it replaces this download's progress notification.
        Notifications.result(
            applicationContext,
            notifId,
            applicationContext.getString(R.string.download_complete_title),
            name,
            "downloads/${entity.id}",
        )
        return Result.success()
    }

    // Copies the finished temporary download into the given output stream.
    private fun copyTempTo(temp: File, out: OutputStream) {
        FileInputStream(temp).use { input -> input.copyTo(out, bufferSize = 64 * 1024) }
    }

    private fun fileExists(dir: File, name: String): Boolean = File(dir, name).exists()
}
