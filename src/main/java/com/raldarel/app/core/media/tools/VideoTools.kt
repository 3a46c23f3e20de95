/*
 * Exports a VideoJob with Media3 Transformer and reports what was produced. run builds a clipped
 * MediaItem, applies audio or video removal and optional height scaling, and sets the requested
 * bitrate on the encoder factory. It then starts the Transformer and suspends until a listener
 * callback resumes it. While the export runs, a sibling coroutine polls progress every 300 ms.
 * Export errors are converted by map into MediaProcessingException reasons, and cancelling the
 * caller stops the Transformer and deletes the partial file.
 */
package com.raldarel.app.core.media.tools

import android.content.Context
import android.media.MediaCodecList
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Trims and transcodes video via Media3 [Transformer].
 *
 * When [VideoJob.allowPassthrough] is set and neither a target height nor a bitrate is given,
 * the video stream is not re-encoded.
 *
 * [run] switches to the main thread, which Media3 [Transformer] requires.
 */
object VideoTools {

    /** True when the device has an encoder for [codec]'s MIME type. */
    fun encoderAvailable(codec: VideoCodec): Boolean =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(codec.mime, ignoreCase = true) }
        }

    /** Rough output size: combined bitrate (bits/s) times duration (ms), converted to bytes; container overhead ignored. */
    fun estimateBytes(durationMs: Long, videoBitrate: Int, audioBitrate: Int = 128_000): Long =
        (videoBitrate.toLong() + audioBitrate) * durationMs / 8000L

    /**
     * Returns only after the export finishes, and reports progress as a fraction in 0..1, or null
     * when Transformer reports none. Export failures are thrown as MediaProcessingException, and
     * caller cancellation stops the export.
     */
    suspend fun run(
        context: Context,
        job: VideoJob,
        onProgress: (Float?) -> Unit,
    ): VideoJobResult = withContext(Dispatchers.Main) {
        job.output.parentFile?.mkdirs()
        // Removing any earlier file means the length read in onCompleted reflects only this
        // export; the results of mkdirs and delete are not checked.
        job.output.delete()

        val input = MediaItem.Builder().setUri(job.input).apply {
            // Clipping is applied only when a bound is given, e.g. startMs=2000 with endMs=null
            // keeps everything from 2 s onward.
            if (job.startMs != null || job.endMs != null) {
                setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder().apply {
                        job.startMs?.let { setStartPositionMs(it) }
                        job.endMs?.let { setEndPositionMs(it) }
                    }.build(),
                )
            }
        }.build()

        val videoEffects = buildList<Effect> {
            job.targetHeight?.let { add(Presentation.createForHeight(it)) }   // aspect kept
        }

        val edited = EditedMediaItem.Builder(input)
            .setRemoveAudio(job.removeAudio)
            .setRemoveVideo(job.removeVideo)
            .setEffects(Effects(emptyList(), videoEffects))
            .build()

        // For example, allowPassthrough=true with no targetHeight and no bitrate gives false, so
        // no video MIME type is requested; removeVideo=true always gives false.
        val needsVideoEncode = !job.removeVideo && (
            job.targetHeight != null || job.bitrate != null || !job.allowPassthrough
            )

        val encoderFactory = DefaultEncoderFactory.Builder(context.applicationContext)
            .apply {
                job.bitrate?.let {
                    setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(it).build(),
                    )
                }
            }
            .setEnableFallback(true)   // tolerate codecs the HW can't handle
            .build()

        // coroutineScope does not return until the polling child launched below has also finished,
        // so the poller never outlives run.
        val (exportResult, bytes) = coroutineScope {
            suspendCancellableCoroutine<Pair<ExportResult, Long>> { cont ->
                val transformer = Transformer.Builder(context.applicationContext)
                    .apply {
                        setEncoderFactory(encoderFactory)
                        if (needsVideoEncode) setVideoMimeType(job.codec.mime)
                        if (!job.removeAudio) setAudioMimeType(MimeTypes.AUDIO_AAC)
                    }
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, r: ExportResult) {
                            // The isActive check keeps a late callback from resuming a
                            // continuation that was already cancelled or resumed.
                            if (cont.isActive) cont.resume(r to job.output.length())
                        }

                        override fun onError(
                            composition: Composition,
                            r: ExportResult,
                            e: ExportException,
                        ) {
                            // Errors go through map so callers only see MediaProcessingException
                            // with the ExportException kept as its cause.
                            if (cont.isActive) cont.resumeWithException(map(e))
                        }
                    })
                    .build()

                // runCatching makes sure an exception from cancel() cannot skip deleting the
                // partial output file.
                cont.invokeOnCancellation {
                    runCatching { transformer.cancel() }
                    job.output.delete()
                }
                transformer.start(edited, job.output.absolutePath)

                // Poll Transformer progress and aid cancellation.
                launch {
                    val holder = ProgressHolder()
                    // The loop ends once the continuation is resumed or cancelled, which lets the
                    // enclosing coroutineScope complete.
                    while (isActive && cont.isActive) {
                        val state = transformer.getProgress(holder)
                        // ProgressHolder reports a percentage, so 45 becomes 0.45f; other states
                        // report null instead of a stale value.
                        onProgress(if (state == Transformer.PROGRESS_STATE_AVAILABLE) holder.progress / 100f else null)
                        delay(300)
                    }
                }
            }
        }

        // The poller may stop before it sees 100 %, so completion is reported explicitly;
        // transcodedVideo is false whenever no video encoder name was returned.
        onProgress(1f)
        // Report the encoder actually used.
        VideoJobResult(
            output = job.output,
            bytes = bytes,
            transcodedVideo = exportResult.videoEncoderName != null,
            durationMs = exportResult.durationMs,
            videoEncoder = exportResult.videoEncoderName,
        )
    }

    private fun map(e: ExportException): MediaProcessingException = MediaProcessingException(
        when (e.errorCode) {
            ExportException.ERROR_CODE_DECODER_INIT_FAILED,
            ExportException.ERROR_CODE_DECODING_FAILED,
            -> MediaProcessingException.Reason.DECODER_ERROR
            ExportException.ERROR_CODE_IO_NO_PERMISSION,
            ExportException.ERROR_CODE_IO_FILE_NOT_FOUND,
            ExportException.ERROR_CODE_IO_UNSPECIFIED,
            -> MediaProcessingException.Reason.IO
            ExportException.ERROR_CODE_ENCODER_INIT_FAILED,
            ExportException.ERROR_CODE_ENCODING_FAILED,
            -> MediaProcessingException.Reason.ENCODER_ERROR
            // Muxing failures are reported as UNSUPPORTED_FORMAT, alongside the decoder and
            // encoder format errors.
            ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            ExportException.ERROR_CODE_ENCODING_FORMAT_UNSUPPORTED,
            ExportException.ERROR_CODE_MUXING_FAILED,
            -> MediaProcessingException.Reason.UNSUPPORTED_FORMAT
            else -> if (e.cause?.message?.contains("ENOSPC") == true) {
                // Codes not listed above are checked for an ENOSPC message on the cause; only that
                // case becomes NO_SPACE, everything else is UNKNOWN.
                MediaProcessingException.Reason.NO_SPACE
            } else {
                MediaProcessingException.Reason.UNKNOWN
            }
        },
        e,
    )
}
