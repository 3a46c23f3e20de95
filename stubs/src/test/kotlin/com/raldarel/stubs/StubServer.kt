// STUB SERVER for the tests: the app's servers (remote-config.example, console.example,
// admin.example, telemetry.example) can't be had, so this one local HTTPS server on 127.0.0.1 does
// their work. The tests' JVM maps those hosts to 127.0.0.1 (stubs/hosts, -Djdk.net.hosts.file) and
// trusts its certificate (stubs/stub-trust.p12); it listens on 443 because the code's URLs name no port.
package com.raldarel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StubServer(
    /** The signed remote-config envelope served at /api/v1/mobile/config (404 while it is missing). */
    val configFile: File,
    /** The push config JSON served at /api/v1/mobile/push-config. */
    val pushConfigFile: File,
    /** Files served as images under /images/<name>. */
    val imageDir: File,
) : AutoCloseable {
    /** Telemetry received: "day|metric" -> summed count. */
    val telemetryCounts = ConcurrentHashMap<String, Int>()
    val telemetryPosts = AtomicInteger()
    /** Requests served, by path. */
    val hits = ConcurrentHashMap<String, AtomicInteger>()

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0)

    /** The base URL the code takes as a parameter (remote config). */
    val baseUrl = "https://127.0.0.1"

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
        when {
            ex.requestMethod == "GET" && path == "/api/v1/mobile/config" -> serveConfig(ex)
            ex.requestMethod == "GET" && path == "/api/v1/mobile/push-config" -> serveFile(ex, pushConfigFile, "application/json")
            ex.requestMethod == "GET" && path.startsWith("/images/") ->
                serveFile(ex, File(imageDir, path.removePrefix("/images/").substringAfterLast('/')), "image/png")
            ex.requestMethod == "POST" && path == "/api/v1/mobile/events" -> acceptEvents(ex)
            else -> send(ex, 404, ByteArray(0))
        }
    }

    private fun serveConfig(ex: HttpExchange) {
        if (!configFile.exists()) return send(ex, 404, ByteArray(0))
        val bytes = configFile.readBytes()
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }.take(16) + "\""
        ex.responseHeaders.add("ETag", etag)
        if (ex.requestHeaders.getFirst("If-None-Match") == etag) {
            ex.sendResponseHeaders(304, -1)
            return
        }
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, 200, bytes)
    }

    private fun serveFile(ex: HttpExchange, file: File, type: String) {
        if (!file.isFile) return send(ex, 404, ByteArray(0))
        ex.responseHeaders.add("Content-Type", type)
        send(ex, 200, file.readBytes())
    }

    /** Adds each day's metrics of a posted batch to [telemetryCounts]; a malformed batch gets 400. */
    private fun acceptEvents(ex: HttpExchange) {
        val batch = runCatching {
            val root = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            root.getValue("days").jsonArray.map { d ->
                val day = d.jsonObject.getValue("day").jsonPrimitive.content
                day to d.jsonObject.getValue("metrics").jsonObject.mapValues { it.value.jsonPrimitive.int }
            }
        }.getOrNull() ?: return send(ex, 400, ByteArray(0))
        for ((day, metrics) in batch) for ((name, n) in metrics) telemetryCounts.merge("$day|$name", n, Int::plus)
        telemetryPosts.incrementAndGet()
        send(ex, 200, "{}".toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val PORT = 443

        /** The console's push config for this build: the package the code checks, a stand-in Firebase project. */
        const val PUSH_CONFIG = """{"configured": true, "packageName": "com.raldarel.app", "applicationId": "1:1234567890:android:0123456789abcdef",
            "apiKey": "AIzaSyA-test-key-for-the-stub-server-00", "projectId": "raldarel-stub", "senderId": "1234567890"}"""

        private fun sslContext(): SSLContext {
            val store = File(System.getProperty("stubs.keystore") ?: "stubs/stub-server.p12")
            val password = "stubpass".toCharArray()
            val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }
    }
}
