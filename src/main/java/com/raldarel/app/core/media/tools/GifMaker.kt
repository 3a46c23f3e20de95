/*
 * Turns a time range of a video into a GIF by seeking once per output frame, scaling each bitmap
 * to a fixed size and streaming its pixels through the encoder into the output file. Progress is
 * reported per encoded frame, and the retriever is always released.
 */
package com.raldarel.app.core.media.tools

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Video clip -> animated GIF. Frames are pulled with [MediaMetadataRetriever]
 * (seek per frame; the clip length is capped at [MAX_DURATION_MS]) and encoded
 * with [GifEncoder].
 *
 * On failure any partial GIF is deleted so the caller only ever sees a
 * whole file or an exception. Cancelling the coroutine stops the encode.
 */
object GifMaker {

    /** Longest clip length; longer ranges are clamped to it. */
    const val MAX_DURATION_MS: Long = 15_000

    /**
     * Runs on Dispatchers.Default and returns job.output once the encoder has finished and the
     * stream is closed.
     */
    suspend fun make(
        context: Context,
        job: GifJob,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.Default) {
        val startMs = job.startMs
        val endMs = job.endMs
        // Only the frame count comes from this span, e.g. 20 000 ms clamps to 15 000 and 50 ms is
        // raised to 200.
        val durMs = (endMs - startMs).coerceIn(200, MAX_DURATION_MS)
        // e.g. 10 fps over 15 000 ms gives 150 frames; at least one frame is attempted.
        val frames = (job.fps.toLong() * durMs / 1000L).toInt().coerceAtLeast(1)
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, job.input)
            // A missing or non-numeric size fails as UNSUPPORTED_FORMAT before the output file is
            // opened.
            val sw = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            )?.toIntOrNull() ?: throw MediaProcessingException(
                MediaProcessingException.Reason.UNSUPPORTED_FORMAT,
            )
            val sh = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            )?.toIntOrNull() ?: throw MediaProcessingException(
                MediaProcessingException.Reason.UNSUPPORTED_FORMAT,
            )
            val rot = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
            )?.toIntOrNull() ?: 0
            // Bitmaps are returned in display orientation; size from that.
            val (vw, vh) = if (rot == 90 || rot == 270) sh to sw else sw to sh
            // Width is capped at the display width, made even, then floored at 16; height keeps
            // the aspect ratio, e.g. width 481 on a 720x1280 portrait clip gives 480x853.
            val w = job.width.coerceAtMost(vw).let { it - it % 2 }.coerceAtLeast(16)
            val h = (w.toLong() * vh / vw).toInt().coerceAtLeast(16)

            job.output.parentFile?.mkdirs()
            // Each frame is encoded as soon as it is decoded and streamed to the file.
            FileOutputStream(job.output).buffered().use { out ->
                val encoder = GifEncoder(out, w, h)
                val pixels = IntArray(w * h)
                for (i in 0 until frames) {
                    coroutineContext.ensureActive()
                    // Integer steps from startMs, e.g. fps 10, start 1000 ms, i 3 gives 1 300 000
                    // us.
                    val timeUs = (startMs + i * 1000L / job.fps) * 1000
                    // Scaled extraction needs API 27; older versions fetch full size and scale below.
                    val raw = (
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST, w, h)
                        } else {
                            retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                        }
                        ) ?: continue
                    val scaled = if (raw.width == w && raw.height == h) {
                        raw
                    } else {
                        Bitmap.createScaledBitmap(raw, w, h, true)
                    }
                    scaled.getPixels(pixels, 0, w, 0, 0, w, h)
                    // The pixels are already copied, so both bitmaps can be freed; the identity
                    // check avoids recycling raw twice.
                    if (scaled !== raw) scaled.recycle()
                    raw.recycle()
                    // Delay in ms, truncated, e.g. 15 fps gives 66.
                    encoder.addFrame(pixels, 1000 / job.fps)
                    onProgress((i + 1f) / frames)
                }
                encoder.finish()
            }
            job.output
        } catch (e: Exception) {
            // Never leave a truncated GIF behind.
            job.output.delete()
            // Cancellation is an Exception too, so a cancelled encode also removes the file.
            throw e
        } finally {
            // A failure in release is swallowed so it cannot replace the result or the original
            // exception.
            runCatching { retriever.release() }
        }
    }
}
