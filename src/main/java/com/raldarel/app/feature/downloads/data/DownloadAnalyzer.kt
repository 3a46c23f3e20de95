package com.raldarel.app.feature.downloads.data

import com.raldarel.app.core.common.FileNames
import com.raldarel.app.core.common.HttpHeaders
import com.raldarel.app.core.common.MimeSniffer
import com.raldarel.app.core.common.UrlValidator
import com.raldarel.app.core.network.Http
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Turns a user-entered URL into an [Analysis] by inspecting the response headers.
 *
 * Security properties:
 *  - The input is validated (cleartext and private-host policy) before any I/O.
 *  - Redirects are followed manually, at most three hops, and a hop to `http://`
 *    is refused unless cleartext is allowed.
 *  - Links recognised by [SocialLinks] are handed to the local social video engine.
 */
class DownloadAnalyzer(
    // Without the shared client's own redirect handling, so exec sees and checks each hop.
    private val client: OkHttpClient = Http.client.newBuilder().followRedirects(false).build(),
    internal val allowPrivateHosts: Boolean = false,
    private val social: LocalSocialVideoEngine? = null
) {

    suspend fun analyze(input: String, allowCleartext: Boolean): Result<Analysis> =
        withContext(Dispatchers.IO) {
            // Validation happens before any network request.
            val start = when (val v = UrlValidator.validate(input, allowCleartext, allowPrivateHosts)) {
                is UrlValidator.Verdict.Rejected ->
                    return@withContext Result.failure(AnalyzeException(AnalyzeError.Invalid(v.reason)))
                is UrlValidator.Verdict.Ok -> v
            }
            try {
                val raw = start.uri.toString()
                if (SocialLinks.supported(raw)) {
                    // A supported social link with no engine configured is reported as a Network
                    // error.
                    val engine = social ?: throw IOException("not_initialized")
                    Result.success(engine.analyze(start.uri.toString()))
                } else {
                    Result.success(inspect(start.uri.toString(), start.insecure, allowCleartext))
                }
            } catch (e: LocalSocialException) {
                Result.failure(AnalyzeException(AnalyzeError.Social(e.reason)))
            } catch (e: AnalyzeException) {
                Result.failure(e)
            } catch (e: IOException) {
                Result.failure(AnalyzeException(AnalyzeError.Network))
            }
        }

    private fun request(url: String, head: Boolean): Request =
        Request.Builder()
            .url(url)
            .header("User-Agent", Http.USER_AGENT)
            .apply {
                if (head) head() else header("Range", "bytes=0-0")
            }
            .build()

    /** Executes the request, following up to three redirects manually. */
    private fun exec(url: String, head: Boolean, allowCleartext: Boolean): Response {
        var current = url
        // At most three requests are made, so two redirects are followed; a redirect answered by
        // the third request ends in Http(310).
        repeat(3) {
            val r = client.newCall(request(current, head)).execute()
            val code = r.code
            // A non-3xx response is returned open, and the caller must close it.
            if (code !in 300..399) return r
            val loc = r.header("Location")
            // Only the Location value and the status code are used after this, so the redirect
            // response is closed before the next hop.
            r.close()
            val next = loc
                ?.let { runCatching { URI(current).resolve(it).toString() }.getOrNull() }
                ?: throw AnalyzeException(AnalyzeError.Http(r.code))
            // A redirect to cleartext is refused unless the user has allowed cleartext.
            if (next.startsWith("http://") && !allowCleartext) {
                throw AnalyzeException(AnalyzeError.InsecureRedirect)
            }
            // Each redirect target is subject to the same policy as the input.
            val verdict = UrlValidator.validate(next, allowCleartext, allowPrivateHosts)
            if (verdict is UrlValidator.Verdict.Rejected) {
                throw AnalyzeException(AnalyzeError.Invalid(verdict.reason))
            }
            current = next
        }
        throw AnalyzeException(AnalyzeError.Http(310)) // treat as too many redirects
    }

    /**
     * Fetches the response headers and builds the [Analysis]. Tries HEAD first and,
     * if it fails or answers 204, falls back to a minimal `Range: bytes=0-0` GET,
     * whose headers carry the same set (Content-Type, Content-Range total,
     * Content-Disposition). Of the GET body at most a single byte is read.
     */
    internal fun inspect(url: String, insecure: Boolean, allowCleartext: Boolean): Analysis {
        // Prefer HEAD; fall back to a ranged GET when it's rejected or answers 204.
        var head = true
        var response = exec(url, head = true, allowCleartext = allowCleartext)
        // A failed or 204 HEAD is retried as a ranged GET. Errors thrown by exec, such as a
        // refused redirect, are not retried.
        if (!response.isSuccessful || response.code == 204) {
            response.close()
            head = false
            response = exec(url, head = false, allowCleartext = allowCleartext)
        }
        response.use { r ->
            if (!r.isSuccessful) throw AnalyzeException(AnalyzeError.Http(r.code))

            // This is the URL of the last request made, after any redirects.
            val finalUrl = r.request.url.toString()
            val contentType = r.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()

            // Size. A ranged GET answers with a `Content-Range: bytes 0-0/<total>` —
            // the true total is the authoritative size (Content-Length there is just
            // the 1 byte we asked for). HEAD replies give Content-Length
            // directly. -1 stays "unknown" either way.
            val total = HttpHeaders.totalFromContentRange(r.header("Content-Range"))
            val size = when {
                // For a 206 the size comes from the Content-Range total, so "bytes 0-0/5000" gives
                // 5000. A 200 answer to the ranged GET gives -1.
                r.code == 206 && total != null -> total
                head -> r.header("Content-Length")?.toLongOrNull() ?: -1L
                else -> -1L
            }

            // A 206 reply already shows that byte ranges work, even without an Accept-Ranges
            // header.
            val ranges = r.code == 206 ||
                r.header("Accept-Ranges")?.contains("bytes", ignoreCase = true) == true

            // Read a single byte of the ranged GET body; the outcome is ignored.
            if (!head) runCatching { r.body.byteStream().read(ByteArray(1)) }

            val dispName = HttpHeaders.filenameFromContentDisposition(r.header("Content-Disposition"))
            val pathSegment = r.request.url.pathSegments.lastOrNull { it.isNotBlank() }
            // Generic octet-stream types count as no type, so the type is taken from the extension
            // of the file name, as with "clip.mp4".
            val mime = contentType?.takeIf { it != "application/octet-stream" && it != "binary/octet-stream" }
                ?: (dispName ?: pathSegment)?.let { MimeSniffer.mimeForExtension(FileNames.extension(it)) }

            // The Content-Disposition name takes precedence over the last non-blank path segment,
            // and "download" is used when neither exists.
            var suggested = FileNames.sanitize(dispName ?: pathSegment, fallback = "download")
            // An extension derived from the type is added only when the name has none.
            if (FileNames.extension(suggested).isEmpty()) {
                MimeSniffer.extensionForMime(mime)?.let { suggested = "$suggested.$it" }
            }

            val path = r.request.url.encodedPath.lowercase()
            // Playlists are checked first, and the path suffix alone is enough, so a ".m3u8"
            // served as octet-stream still counts as a stream.
            val kind = when {
                mime == "application/vnd.apple.mpegurl" || mime == "application/x-mpegurl" ||
                    mime == "application/dash+xml" || path.endsWith(".m3u8") || path.endsWith(".mpd") ->
                    Analysis.Kind.STREAM_PLAYLIST
                mime == "text/html" || mime == "application/xhtml+xml" -> Analysis.Kind.WEB_PAGE
                else -> when (MimeSniffer.kindOfMime(mime)) {
                    MimeSniffer.Kind.IMAGE, MimeSniffer.Kind.VIDEO, MimeSniffer.Kind.AUDIO -> Analysis.Kind.MEDIA
                    MimeSniffer.Kind.DOCUMENT -> Analysis.Kind.DOCUMENT
                    MimeSniffer.Kind.ARCHIVE -> Analysis.Kind.ARCHIVE
                    else -> Analysis.Kind.OTHER_FILE
                }
            }

            return Analysis(
                url = url,
                finalUrl = finalUrl,
                fileName = suggested,
                mimeType = mime,
                sizeBytes = size,
                supportsResume = ranges,
                etag = r.header("ETag"),
                lastModified = r.header("Last-Modified"),
                insecure = insecure || finalUrl.startsWith("http://"),
                kind = kind
            )
        }
    }
}
