/*
 * Decodes the first audio track of a content URI into a 16-bit PCM WAV file, optionally keeping
 * only a millisecond window. extractWav feeds a MediaExtractor into a MediaCodec decoder on the IO
 * dispatcher and streams decoded bytes to the file behind a 44-byte placeholder. Once the data
 * size and final output format are known, wavHeader overwrites that placeholder; a failure or
 * cancellation deletes the partial file.
 */
package com.raldarel.app.core.media.tools

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object AudioTools {

    /** Extract (optionally trim to a [startMs, endMs] millisecond range) to PCM WAV. */
    suspend fun extractWav(
        context: Context,
        input: Uri,
        output: File,
        startMs: Long? = null,
        endMs: Long? = null,
        onProgress: (Float?) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor().apply { setDataSource(context, input, null) }
        // Picks the first track whose MIME type starts with audio/; with none, the extractor is
        // released before UNSUPPORTED_FORMAT is thrown.
        val trackIndex = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: run { extractor.release(); throw MediaProcessingException(MediaProcessingException.Reason.UNSUPPORTED_FORMAT) }

        extractor.selectTrack(trackIndex)
        val trackFormat = extractor.getTrackFormat(trackIndex)
        val mime = trackFormat.getString(MediaFormat.KEY_MIME)!!
        // -1 marks an unknown duration, which leaves progress to depend on endMs alone.
        val durationUs = if (trackFormat.containsKey(MediaFormat.KEY_DURATION))
            trackFormat.getLong(MediaFormat.KEY_DURATION) else -1L
        // Milliseconds become microseconds to match sample times, e.g. startMs 1500 gives
        // 1_500_000; a null endMs means no upper bound.
        val startUs = (startMs ?: 0L) * 1000
        val endUs = endMs?.let { it * 1000 } ?: Long.MAX_VALUE

        // Seeking lands on a sync sample at or before the start so decoding begins from decodable
        // data; output before startUs is dropped later.
        if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val codec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (e: Exception) {
            extractor.release(); throw MediaProcessingException(MediaProcessingException.Reason.DECODER_ERROR, e)
        }
        codec.configure(trackFormat, null, null, 0)
        codec.start()

        output.parentFile?.mkdirs()
        // The file is truncated and 44 zero bytes are reserved so PCM can be appended directly;
        // the header is written over them at the end.
        val raf = RandomAccessFile(output, "rw")
        raf.setLength(0)
        raf.write(ByteArray(44)) // header placeholder
        var dataBytes = 0L
        // These come from the track, but a decoder format change may replace both before the
        // header is written.
        var sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        try {
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            // Each pass offers at most one input sample and drains at most one output buffer, each
            // waiting up to 10 ms, until the decoder flags end of stream.
            while (!outputDone) {
                coroutineContext.ensureActive()
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(10_000)
                    if (inIndex >= 0) {
                        val inBuf = codec.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(inBuf, 0)
                        // Input ends when the extractor runs out or the next sample lies past
                        // endUs; the empty end-of-stream buffer lets the decoder flush what it
                        // still holds.
                        if (size < 0 || extractor.sampleTime > endUs) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val outIndex = codec.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f = codec.outputFormat
                        sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // The header always declares 16 bits per sample, so any other declared PCM
                        // encoding is rejected.
                        if (f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            f.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT) {
                            throw MediaProcessingException(MediaProcessingException.Reason.UNSUPPORTED_FORMAT)
                        }
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> {
                        if (outIndex >= 0) {
                            // Whole buffers are kept or dropped by presentation time, so trimming
                            // is only as fine as the decoder's buffers.
                            if (info.size > 0 && info.presentationTimeUs >= startUs && info.presentationTimeUs <= endUs) {
                                val out = codec.getOutputBuffer(outIndex)!!
                                val chunk = ByteArray(info.size)
                                out.position(info.offset); out.get(chunk)
                                raf.write(chunk); dataBytes += chunk.size
                                // Example: duration 10 s, startMs 2000 and no endMs give a total
                                // of 8_000_000 µs, so a buffer at 6_000_000 µs reports 0.5.
                                val total = (endUs.coerceAtMost(if (durationUs > 0) durationUs else Long.MAX_VALUE) - startUs).toFloat()
                                // With neither a known duration nor an end time, progress is indeterminate.
                                onProgress(if (total > 0f && (durationUs > 0 || endMs != null))
                                    (((info.presentationTimeUs - startUs).toFloat() / total).coerceIn(0f, 1f)) else null)
                            }
                            // Every dequeued buffer is released, whether kept or skipped.
                            codec.releaseOutputBuffer(outIndex, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        }
                    }
                }
            }
            // Write the WAV header now that the data size is known.
            raf.seek(0)
            raf.write(wavHeader(dataBytes, sampleRate, channels))
        } catch (e: Exception) {
            raf.close(); output.delete()
            throw e
        } finally {
            // stop may throw depending on codec state, so it is wrapped to let both releases run.
            runCatching { codec.stop() }; codec.release(); extractor.release()
        }
        raf.close()
        onProgress(1f)
        output
    }

    /**
     * Builds the 44-byte little-endian RIFF/WAVE header for PCM format 1: the RIFF size is data
     * plus 36, and the fmt chunk is 16 bytes. For 44100 Hz stereo 16-bit, byteRate is 176400 and
     * block align is 4.
     */
    fun wavHeader(dataBytes: Long, sampleRate: Int, channels: Int, bits: Int = 16): ByteArray {
        val bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        val byteRate = sampleRate * channels * bits / 8
        bb.put("RIFF".toByteArray()); bb.putInt((36 + dataBytes).toInt()); bb.put("WAVE".toByteArray())
        bb.put("fmt ".toByteArray()); bb.putInt(16); bb.putShort(1); bb.putShort(channels.toShort())
        bb.putInt(sampleRate); bb.putInt(byteRate); bb.putShort((channels * bits / 8).toShort()); bb.putShort(bits.toShort())
        bb.put("data".toByteArray()); bb.putInt(dataBytes.toInt())
        return bb.array()
    }
}
