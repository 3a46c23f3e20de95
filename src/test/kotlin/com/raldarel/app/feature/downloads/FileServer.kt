/*
 * Serves one byte array from a MockWebServer bound to loopback on a free port. Every request is
 * recorded; a configured redirect is answered first. Otherwise HEAD or GET gets the file headers,
 * with a 206 partial body from the requested start offset when a Range header is sent.
 */
package com.raldarel.app.feature.downloads

import java.net.InetAddress
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer

/**
 * One file on a local HTTP server, reached as `files.test` (stubs/hosts maps it to 127.0.0.1, so
 * UrlValidator sees a host name): HEAD and GET with Content-Disposition, size and byte ranges.
 * [redirects] maps a path to the Location it answers with 302.
 */
class FileServer(
    val bytes: ByteArray,
    private val name: String = "report.pdf",
    private val type: String = "application/pdf",
    val redirects: Map<String, String> = emptyMap(),
) : AutoCloseable {
    /**
     * Locked while appending because the dispatcher runs on the server's threads.
     */
    val requests = mutableListOf<RecordedRequest>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests += request }
                redirects[request.url.encodedPath]?.let {
                    return MockResponse.Builder().code(302).setHeader("Location", it).build()
                }
                // Only the start of the range is read: "bytes=1000-" gives 1000, a 206 and
                // Content-Range bytes 1000-39999/40000 for 40,000 bytes.
                val from = request.headers["Range"]?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
                val start = from?.toInt() ?: 0
                val b = MockResponse.Builder()
                    .code(if (from != null) 206 else 200)
                    .setHeader("Content-Type", type)
                    .setHeader("Content-Disposition", "attachment; filename=\"$name\"")
                    .setHeader("Accept-Ranges", "bytes")
                    .setHeader("ETag", "\"v1\"")
                if (from != null) b.setHeader("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
                // HEAD carries only the remaining length, no body.
                return if (request.method == "HEAD") b.setHeader("Content-Length", bytes.size - start).build()
                else b.body(Buffer().write(bytes, start, bytes.size - start)).build()
            }
        }
        // Port 0 lets the system pick a free port, read back by url.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun url(path: String = "/files/report") = "http://files.test:${server.port}$path"

    override fun close() = server.close()
}
