/*
 * Runs doWork as background work. It reads the campaign id, checks it with container.push,
 * resolves the image URL through PushLinks, downloads with a short-lived client under a byte cap,
 * and checks the image dimensions from the header. It then decodes a downsampled bitmap and hands
 * it with the input data to push.addImage. Apart from a rethrown cancellation, every path returns
 * Result.success(), so a failed image is never retried.
 */
package com.raldarel.app.core.push

import android.content.Context
import android.graphics.BitmapFactory
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.raldarel.app.RaldaRelApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Downloads the image of an image push and attaches it to the campaign's
 * notification. Does nothing if the campaign is no longer current, and
 * limits the download size and image dimensions before decoding.
 */
class PushImageWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Work without a campaign id finishes quietly.
        val campaignId = inputData.getString("campaign_id") ?: return@withContext Result.success()
        val container = (applicationContext as RaldaRelApp).container
        if (!container.push.isCurrent(campaignId)) return@withContext Result.success()
        val rawImage = inputData.getString("image_url")
        // Resolve the image URL against the admin origin; an unusable
        // URL skips the download entirely.
        val imageUrl = PushLinks.image(rawImage, "https://admin.example")
            ?: return@withContext Result.success()
        try {
            val bitmap = run {
                // This client is separate from the shared one: it follows no redirects and caps
                // the whole call at 10 seconds.
                val client = OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .build()
                val call = client.newCall(Request.Builder().url(imageUrl).build())
                call.execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val limit = MAX_BYTES.toLong()
                    // OkHttp reports -1 when the length is unknown, so this check passes and the
                    // streaming cap below enforces the limit.
                    if (response.body.contentLength() > limit) return@use null
                    val bytes = response.body.byteStream().use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(8 * 1024)
                        // Each read asks for at most limit + 1 - size bytes, so the buffer stops
                        // at exactly 1048577 bytes when the body is too large, which is one past
                        // the limit and marks the overflow.
                        while (out.size() <= limit) {
                            ensureActive()
                            val read = input.read(buffer, 0, minOf(buffer.size, (limit + 1 - out.size()).toInt()))
                            if (read < 0) break
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    }
                    // More than MAX_BYTES means the body overflowed the cap and is dropped.
                    if (bytes.size > limit) return@use null

                    // This first decode reads only the header for width and height and allocates
                    // no pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    val width = bounds.outWidth
                    val height = bounds.outHeight
                    val pixels = width.toLong() * height.toLong()
                    // Rejects undecodable headers and huge images; for example, 8000×6000 is
                    // 48,000,000 pixels, which exceeds 40,000,000.
                    if (width <= 0 || height <= 0 || width > 16_000 || height > 16_000 || pixels > 40_000_000L) {
                        return@use null
                    }
                    var sample = 1
                    // Halves until the longer side fits 1024; for example, 4000×3000 goes through
                    // sample 1 (4000) and 2 (2000) to 4 (1000).
                    while (maxOf(width, height) / sample > 1_024) sample *= 2
                    val options = BitmapFactory.Options().apply { inSampleSize = sample }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                }
            }
            // Null covers a failed response, oversized body, rejected dimensions or failed decode.
            if (bitmap == null) return@withContext Result.success()
            ensureActive()
            // Forward the worker's input data as strings along with the bitmap.
            val notificationData = inputData.keyValueMap.mapValues { it.value.toString() }
            container.push.addImage(campaignId, bitmap, notificationData)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // A failed or blocked image is ignored.
        } catch (e: OutOfMemoryError) {
            // An oversized image must not crash the process.
        }
        Result.success()
    }

    companion object {
        /**
         * 1 MiB, that is 1024 × 1024 bytes.
         */
        const val MAX_BYTES = 1048576
    }
}
