/*
 * Resolves and downloads social-media video links by calling a Python module through Chaquopy,
 * then turns the files it returns into one MP4 on disk. Both public calls run on the IO
 * dispatcher, start the interpreter lazily through python() and check the module's JSON reply
 * through result(). download runs one call at a time across all instances, letting the module
 * write parts into a "<path>.social" work folder. A single progressive MP4 is copied as is;
 * otherwise parts are converted where needed by VideoTools and muxed into "<path>.assembling",
 * which is then renamed to the target path. Cancellation is checked both on the coroutine and
 * through the caller's active() callback.
 */
package com.raldarel.app.feature.downloads.data

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.StatFs
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.raldarel.app.core.common.FileNames
import com.raldarel.app.core.media.tools.MediaProcessingException
import com.raldarel.app.core.media.tools.VideoJob
import com.raldarel.app.core.media.tools.VideoTools
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.JsonObject

class LocalSocialVideoEngine(private val context: Context) {
    /**
     * Starts the interpreter at most once per process, because initLock lives in the companion and
     * two engines racing here can't both call Python.start.
     */
    private fun python(): Python {
        synchronized(initLock) {
            // Python that can't start (its native runtime missing or broken) is this engine's own
            // error, not a crash of the caller.
            try {
                if (!Python.isStarted()) Python.start(AndroidPlatform(context.applicationContext))
                return Python.getInstance()
            } catch (e: Throwable) {
                throw LocalSocialException("not_initialized", e.toString())
            }
        }
    }

    /**
     * Any reply without "ok": true becomes a LocalSocialException carrying the module's "error"
     * text, or "video_unavailable" when the reply has none; a successful reply is returned whole
     * for the caller to read its fields.
     */
    private fun result(raw: String): JsonObject {
        val value = Json.parseToJsonElement(raw).jsonObject
        if (value["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw LocalSocialException(value["error"]?.jsonPrimitive?.content ?: "video_unavailable")
        }
        return value
    }

    /**
     * Builds an Analysis with the URL in both of its first two positions, a fixed "video/mp4" type
     * and the module's "size", or -1 when that field is missing or not a number.
     */
    suspend fun analyze(url: String): Analysis = withContext(Dispatchers.IO) {
        require(SocialLinks.supported(url))
        val value = result(python().getModule("social_video").callAttr("inspect", url).toString())
        // Cuts the sanitized title to 160 characters, then strips and re-adds ".mp4", so a
        // sanitized title "clip.mp4" ends as "clip.mp4", not "clip.mp4.mp4", and the name is at
        // most 164 characters.
        val title = FileNames.sanitize(value["title"]?.jsonPrimitive?.content, "video").take(160)
            .removeSuffix(".mp4") + ".mp4"
        Analysis(
            url,
            url,
            title,
            "video/mp4",
            value["size"]?.jsonPrimitive?.longOrNull ?: -1L,
            true,
            null,
            null,
            false,
            Analysis.Kind.MEDIA,
        )
    }

    suspend fun download(
        url: String,
        path: String,
        active: () -> Boolean,
        onProgress: (Long, Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // slots is a single Mutex shared by every instance, so concurrent downloads suspend here
        // and run one after another.
        slots.withLock {
            require(SocialLinks.supported(url))
            coroutineContext.ensureActive()
            val output = File(path)
            // A non-empty file already at the target counts as finished and is returned without
            // calling Python.
            if (output.isFile && output.length() > 0L) return@withLock output
            val work = File("$path.social").apply(File::mkdirs)
            val callback = LocalVideoCallbacks(active, onProgress)
            val value =
                result(
                    python()
                        .getModule("social_video")
                        .callAttr("download", url, work.absolutePath, callback)
                        .toString(),
                )
            coroutineContext.ensureActive()
            // A reply without "paths" fails here with a NullPointerException from the !! operator.
            val parts = value["paths"]!!.jsonArray.map { File(it.jsonPrimitive.content) }
            // Accepts only one or two parts, each a regular file whose canonical path lies inside
            // the work folder, so a path such as "work/../x" that resolves outside it fails this
            // check.
            require(parts.size in 1..2 &&
                parts.all {
                    it.canonicalPath.startsWith(work.canonicalPath + File.separator) && it.isFile
                })
            if (!active()) throw CancellationException()
            // Free space must cover all parts plus a 20 MB margin: parts of 30 MB and 10 MB need
            // 60 MB free on the work folder's volume.
            val available = StatFs(work.path).availableBytes
            val required = parts.sumOf(File::length) + 20_000_000L
            if (available < required) throw LocalSocialException("no_space")
            val assembling = File("$path.assembling")
            // Clears any leftover from an earlier attempt before writing.
            assembling.delete()
            try {
                val single = parts.singleOrNull()
                // In an MP4 the first box starts with a 4-byte size followed by its 4-byte type,
                // so bytes 4 to 7 hold "ftyp"; a read shorter than 12 bytes rules out the copy
                // path.
                val header = ByteArray(12)
                val read = if (single != null) FileInputStream(single).use { it.read(header) } else 0
                // A single file that already starts with an MP4 "ftyp" box is copied as is; anything else is remuxed.
                val progressiveMp4 =
                    single != null && read == 12 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp"
                if (progressiveMp4) {
                    single.inputStream().use { inp ->
                        assembling.outputStream().use { out ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                if (!active()) throw CancellationException()
                                val count = inp.read(buffer)
                                if (count < 0) break
                                out.write(buffer, 0, count)
                            }
                        }
                    }
                } else {
                    // Two parts, or one part that isn't an ftyp-headed MP4, are converted where
                    // needed and then muxed into the assembling file.
                    mux(compatibleParts(parts, work, active), assembling, active)
                }
                // The target appears only through this rename, so a partly written result is never
                // left under the final name.
                if (!assembling.renameTo(output)) throw IOException("save_failed")
            } catch (exception: Throwable) {
                assembling.delete()
                throw exception
            }
            assembling.delete()
            // The work folder and its parts are deleted only after the result has been saved.
            work.deleteRecursively()
            output
        }
    }

    /**
     * Returns the parts in their original order. A part is converted to "compatible-<index>.mp4"
     * in the work folder by VideoTools only when its last video track is not AVC, HEVC, MPEG-4 or
     * 3GPP video, or when it has no video and its last audio track is not AAC, 3GPP or AMR-WB
     * audio; every other part is returned unchanged.
     */
    private suspend fun compatibleParts(
        parts: List<File>,
        dir: File,
        active: () -> Boolean,
    ): List<File> =
        parts.mapIndexed { index, part ->
            val extractor = MediaExtractor()
            val mimes =
                try {
                    extractor.setDataSource(part.absolutePath)
                    (0 until extractor.trackCount).mapNotNull {
                        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    }
                } finally {
                    extractor.release()
                }
            val video = mimes.lastOrNull { it.startsWith("video/") }
            val audio = mimes.lastOrNull { it.startsWith("audio/") }
            val unsupportedVideo =
                video != null &&
                    video !in
                        listOf(
                            MediaFormat.MIMETYPE_VIDEO_AVC,
                            "video/hevc",
                            "video/mp4v-es",
                            "video/3gpp",
                        )
            // A part that has a video track is never converted on account of its audio.
            val unsupportedAudio =
                video == null &&
                    audio != null &&
                    audio !in listOf(MediaFormat.MIMETYPE_AUDIO_AAC, "audio/3gpp", "audio/amr-wb")
            if (!unsupportedVideo && !unsupportedAudio) return@mapIndexed part
            if (!active()) throw CancellationException()
            File(dir, "compatible-$index.mp4").also {
                try {
                    VideoTools.run(
                        context,
                        VideoJob(
                            input = Uri.fromFile(part),
                            output = it,
                            allowPassthrough = !unsupportedVideo,
                        ),
                    ) {
                        // Runs during conversion to stop on cancellation or once free space falls
                        // below 20 MB.
                        if (!active()) throw CancellationException()
                        if (StatFs(dir.path).availableBytes < 20_000_000L) {
                            throw LocalSocialException("no_space")
                        }
                    }
                } catch (exception: MediaProcessingException) {
                    // The processing failure's reason name travels on as the exception's detail.
                    throw LocalSocialException("unsupported_video", exception.reason.name)
                }
            }
        }

    /**
     * Copies compressed samples into one MP4 without re-encoding: it keeps the first video track
     * found across all parts and the last audio track, so a video-only part followed by an
     * audio-only part gives a file with both.
     */
    private fun mux(parts: List<File>, out: File, active: () -> Boolean) {
        data class Track(val input: Int, val index: Int, val format: MediaFormat, val mime: String)
        val extractors = parts.map { MediaExtractor().also { extractor -> extractor.setDataSource(it.absolutePath) } }
        var muxer: MediaMuxer? = null
        try {
            muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val tracks =
                extractors.flatMapIndexed { input, extractor ->
                    (0 until extractor.trackCount).map { index ->
                        val format = extractor.getTrackFormat(index)
                        Track(input, index, format, format.getString(MediaFormat.KEY_MIME) ?: "")
                    }
                }
            val video =
                tracks.firstOrNull { it.mime.startsWith("video/") }
                    ?: throw LocalSocialException("video_unavailable")
            val audio = tracks.lastOrNull { it.mime.startsWith("audio/") }
            val selected = listOfNotNull(video, audio)
            // For each input, maps the extractor's track index to the muxer's track index; only
            // selected tracks are selected on the extractor, so its reads yield samples of those
            // tracks alone.
            val trackMap =
                extractors.mapIndexed { input, extractor ->
                    selected
                        .filter { it.input == input }
                        .associate { track ->
                            extractor.selectTrack(track.index)
                            track.index to
                                try {
                                    muxer.addTrack(track.format)
                                } catch (exception: IllegalStateException) {
                                    // A track the muxer rejects is reported as unsupported_video
                                    // with its MIME type and full format as detail.
                                    throw LocalSocialException(
                                        "unsupported_video",
                                        "${track.mime}; ${track.format}",
                                    )
                                }
                        }
                }
            if (video.format.containsKey(MediaFormat.KEY_ROTATION)) {
                val rotation = video.format.getInteger(MediaFormat.KEY_ROTATION)
                // Rotations other than 0, 90, 180 or 270 are ignored.
                if (rotation in listOf(0, 90, 180, 270)) muxer.setOrientationHint(rotation)
            }
            muxer.start()
            // One 8 MiB direct buffer is cleared and reused for every sample.
            val buffer = ByteBuffer.allocateDirect(8 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            // Inputs are read one after another: every sample of the first part, then every sample
            // of the second.
            extractors.forEachIndexed { input, extractor ->
                while (true) {
                    if (!active()) throw CancellationException()
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    // Encrypted samples stop the whole job as protected content.
                    if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED != 0) {
                        throw LocalSocialException("protected_content")
                    }
                    val track = trackMap[input][extractor.sampleTrackIndex] ?: throw IOException("invalid_track")
                    info.set(
                        0,
                        size,
                        extractor.sampleTime,
                        if (extractor.sampleFlags and
                            MediaExtractor.SAMPLE_FLAG_SYNC != 0
                        )
                            MediaCodec.BUFFER_FLAG_KEY_FRAME
                        else
                            0,
                    )
                    muxer.writeSampleData(track, buffer, info)
                    extractor.advance()
                }
            }
            // stop finalizes the MP4; the finally block releases the extractors and muxer on every
            // path.
            muxer.stop()
        } finally {
            extractors.forEach(MediaExtractor::release)
            muxer?.release()
        }
    }

    companion object {
        /**
         * Both fields are shared across all instances: initLock guards interpreter start-up and
         * slots runs downloads one at a time.
         */
        private val initLock = Any()
        private val slots = Mutex()
    }
}
