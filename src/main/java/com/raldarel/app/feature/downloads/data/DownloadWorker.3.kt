package com.raldarel.app.feature.downloads.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.raldarel.app.core.common.HttpHeaders
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.network.Http
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException

class DownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object


    // ── transfer ────────────────────────────────────────────────────────

    private suspend fun transfer(initial: DownloadEntity): Result {
        var e = initial
        val temp = File(e.tempPath)
        // A partial file is reused only when the server supports ranges; otherwise the transfer
        // starts at byte 0.
        var start = if (temp.exists() && e.supportsResume) temp.length() else 0L
        // Without range support a leftover partial file can't be continued, so it is removed
        // rather than appended to.
        if (!e.supportsResume) temp.delete()

        val requestBuilder = Request.Builder()
            .url(e.url)
            .header("User-Agent", "RaldaRel/1.0 (Android)")
        ResumePolicy.resumeHeaders(start, e.etag, e.lastModified)
            .forEach { (k, v) -> requestBuilder.header(k, v) }

        val resp = try {
            Http.client.newCall(requestBuilder.build()).execute()
        } catch (ex: IOException) {
            return retryOrFail(e, "NETWORK")
        }

        resp.use { response ->
            if (response.request.url.scheme == "http" && !e.insecure) {
                return fail(e, "INSECURE_REDIRECT")
            }

            var total = e.totalBytes
            when (val action = ResumePolicy.evaluate(
                response.code,
                HttpHeaders.startFromContentRange(response.header("Content-Range")),
                start, total,
            )) {
                ResumePolicy.Action.APPEND ->
                    HttpHeaders.totalFromContentRange(response.header("Content-Range"))?.let { total = it }
                ResumePolicy.Action.RESTART_FROM_ZERO -> {
                    // The server ignored or rejected the range, so the partial bytes would corrupt
                    // the file. Total becomes -1 when Content-Length is absent.
                    if (start > 0) temp.delete()
                    start = 0L
                    total = response.header("Content-Length")?.toLongOrNull() ?: -1L
                    e = e.copy(
                        totalBytes = total,
                        etag = response.header("ETag"),
                        lastModified = response.header("Last-Modified"),
                        supportsResume = response.header("Accept-Ranges")
                            ?.contains("bytes", ignoreCase = true) == true,
                    )
                    // The new validators are stored so a later resume matches this representation.
                    dao.representation(e.id, e.etag, e.lastModified, total, e.supportsResume, now())
                }
                ResumePolicy.Action.ALREADY_COMPLETE ->
                    return finish(e, temp, total)
                ResumePolicy.Action.RANGE_MISMATCH -> {
                    // The partial file can't be spliced with this response, so the retry starts
                    // from zero.
                    temp.delete()
                    return retryOrFail(e, "RANGE_MISMATCH")
                }
                ResumePolicy.Action.RANGE_INVALID -> {
                    temp.delete()
                    return retryOrFail(e, "RANGE_INVALID")
                }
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
                // Needs the remaining bytes plus a 20 MB margin. With total 100 MB and start 40
                // MB, 80 MB must be free.
                if (free < (total - start) + 20_000_000L) {
                    return fail(e, "NO_SPACE")
                }
            }

            dao.progress(e.id, start, total, 0L, now())

            try {
                val input = response.body.byteStream()
                // Appends when resuming and truncates otherwise.
                FileOutputStream(temp, start > 0).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var downloaded = start
                    var sinceCheckpoint = start
                    var lastTick = now()
                    var rateEma = 0L
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        if (isStopped) throw CancellationException("stopped")
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        val t = now()
                        // Progress, rate and notification are updated at most every 600 ms.
                        if (t - lastTick >= 600) {
                            val inst = (downloaded - sinceCheckpoint) * 1000L / (t - lastTick)
                            // The first sample seeds the average, then old and new are weighted
                            // 70/30. With 1000 and 2000 B/s the result is 1300.
                            rateEma = if (rateEma == 0L) inst else (rateEma * 7 + inst * 3) / 10
                            lastTick = t
                            sinceCheckpoint = downloaded
                            dao.progress(e.id, downloaded, total, rateEma, t)
                            val s = app.container.settings.current()
                            if (s.downloadNotifications) {
                                // Null percent when the total is unknown.
                                val pct = if (total > 0) (downloaded * 100 / total).toInt() else null
                                // A failed notification update must not stop the download.
                                runCatching { setForeground(foreground(e.fileName, pct)) }
                            }
                        }
                    }
                    out.flush()
                    dao.progress(e.id, downloaded, total, 0L, now())

                    // The body ended short of the known total. The temp file is kept so the retry
                    // can resume.
                    if (total > 0 && downloaded < total) {
                        return retryOrFail(e, "INTERRUPTED")
                    }
                    return finish(e, temp, if (total > 0) total else downloaded)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (io: IOException) {
                val msg = io.message ?: ""
                // A full disk is permanent, so it fails instead of retrying.
                return if (msg.contains("ENOSPC") || msg.contains("No space", true)) {
                    fail(e, "NO_SPACE")
                } else {
                    retryOrFail(e, "NETWORK")
                }
            }
        }
    }

}
