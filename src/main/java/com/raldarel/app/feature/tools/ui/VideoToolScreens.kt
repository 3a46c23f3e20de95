/*
 * Screens for five one-input media tools: compress, convert, trim, audio extraction and GIF. Each
 * screen puts its controls inside SingleInputTool, which holds the picked uri and shows its size,
 * then passes both to the screen's own content. When the main button is pressed, the screen copies
 * its current choices into local values and enqueues a job through enqueueTool. The job writes to
 * a fresh cache file from outFile, runs the engine with jc::progress, and hands the file to
 * publish. The screen then calls back() at once, without waiting for the job to finish.
 */
package com.raldarel.app.feature.tools.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.SegmentedControl
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.media.MediaProbe
import com.raldarel.app.core.media.tools.AudioTools
import com.raldarel.app.core.media.tools.GifJob
import com.raldarel.app.core.media.tools.GifMaker
import com.raldarel.app.core.media.tools.VideoCodec
import com.raldarel.app.core.media.tools.VideoJob
import com.raldarel.app.core.media.tools.VideoTools
import java.io.File

/**
 * Frame shared by the tools that take one video (or audio) file: picks the input with the system
 * picker when none was given, shows its size, then the tool's own [content] for the picked uri.
 */
@Composable
private fun SingleInputTool(
    title: String,
    input: Uri?,
    back: () -> Unit,
    mimes: Array<String> = arrayOf("video/*"),
    content: @Composable ColumnScope.(uri: Uri, size: Long) -> Unit,
) {
    val ctx = LocalContext.current
    // The uri is kept as a String so rememberSaveable can hold it across recreation. It starts
    // from the given input, so a screen opened with an input shows its content straight away. A
    // cancelled picker returns null and keeps the earlier pick.
    var picked by rememberSaveable { mutableStateOf(input?.toString()) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u != null) picked = u.toString()
    }
    MsScreen(title, onBack = back) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.m),
        ) {
            // The pick card stays visible, so a given input can still be swapped for another file.
            PickCard(stringResource(R.string.tools_pick_video)) { picker.launch(mimes) }
            // The tool's content only appears once some uri exists, either passed in or picked.
            picked?.let { Uri.parse(it) }?.let { uri ->
                val size = remember(uri) { MediaProbe.size(ctx.contentResolver, uri) }
                // A negative size from MediaProbe.size is shown as a dash, but the raw value still
                // goes to content, so each tool checks size > 0 itself where it matters.
                KeyValueRow(stringResource(R.string.tools_original), if (size >= 0) Formatters.bytes(size) else "—")
                content(uri, size)
            }
        }
    }
}

/** Plays [uri] for orientation while choosing a range; the player is released with the effect. */
@Composable
private fun VideoPreview(uri: Uri) {
    val ctx = LocalContext.current
    // One player is built per uri. prepare loads the media without starting playback, so the user
    // starts it from the view's controls.
    val player = remember(uri) { ExoPlayer.Builder(ctx).build().apply { setMediaItem(MediaItem.fromUri(uri)); prepare() } }
    // Keyed on the player, so a new uri gives a new effect. Disposal is handed to
    // PreviewDisposable.
    DisposableEffect(player) { PreviewDisposable(player) }
    // The factory runs once and attaches the player. The box is always 16:9, whatever the video's
    // own shape.
    AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
}

/**
 * Section heading used above each group of controls.
 */
@Composable
private fun Label(text: String) = Text(text, style = Ms.type.titleSmall, color = Ms.colors.textPrimary)

@Composable
fun VideoCompressScreen(input: Uri?, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    SingleInputTool(stringResource(R.string.tool_video_compress), input, back) { uri, size ->
        var preset by rememberSaveable { mutableStateOf(Preset.BALANCED) }
        // null means keep the source height; it is shown with the tools_original label.
        var height by rememberSaveable { mutableStateOf<Int?>(null) }
        var mbps by rememberSaveable { mutableFloatStateOf(2f) }
        // Duration is only needed for the size estimate. probeMedia returns 0 when the file can't
        // be read, which leaves the estimate unknown.
        val duration = remember(uri) { probeMedia(c.appContext, uri).first }
        Label(stringResource(R.string.tools_quality))
        SegmentedControl(Preset.entries, preset, { stringResource(it.label) }, { preset = it })
        if (preset == Preset.CUSTOM) {
            Label(stringResource(R.string.tools_resolution))
            SegmentedControl(listOf(null, 1080, 720, 480), height, { h -> h?.let { "${it}p" } ?: stringResource(R.string.tools_original) }, { height = it })
            // String.format uses the default locale, so the decimal mark can be a comma.
            Label(stringResource(R.string.tools_bitrate) + " · " + String.format("%.1f Mb/s", mbps))
            Slider(mbps, { mbps = it }, valueRange = 0.5f..16f)
        }
        val targetHeight = if (preset == Preset.CUSTOM) height else preset.height
        // A preset's bitrate can be null. In that case no estimate is made.
        val bitrate = if (preset == Preset.CUSTOM) (mbps * 1_000_000).toInt() else preset.bitrate
        // An estimate needs both a known bitrate and a positive duration. Otherwise the row shows
        // the unknown text.
        val estimate = if (bitrate != null && duration > 0) VideoTools.estimateBytes(duration, bitrate) else null
        KeyValueRow(stringResource(R.string.tools_estimate), estimate?.let { Formatters.bytes(it) } ?: stringResource(R.string.tools_after_unknown))
        // The warning shows only when the estimate is at least the original size. size > 0 keeps
        // an unknown size (negative) from ever triggering it.
        if (estimate != null && size > 0 && estimate >= size) InfoBanner(stringResource(R.string.tools_estimate_larger), kind = BannerKind.WARNING)
        // stringResource is composable and can't be called in the click lambda, so the title is
        // read here during composition.
        val title = stringResource(R.string.tools_job_compress)
        MsPrimaryButton(stringResource(R.string.action_compress), {
            val ctx = c.appContext
            // The block captures uri, size, targetHeight and bitrate as they are at the moment of
            // the click.
            enqueueTool(c, title, "video_compress") { jc ->
                val out = outFile(ctx, "mp4")
                VideoTools.run(ctx, VideoJob(uri, out, targetHeight, bitrate), jc::progress)
                // The output is named after the input's base name and saved under "Compressed".
                // The note is added to the Outcome that publish returns.
                publish(c, out, baseName(ctx, uri) + ".mp4", "video/mp4", "Compressed", OperationType.COMPRESSION, size)
                    .copy(note = ctx.getString(R.string.tools_original_kept))
            }
            // The screen closes right after enqueueing. The job keeps running on the queue.
            back()
        }, Modifier.fillMaxWidth())
    }
}

@Composable
fun VideoConvertScreen(input: Uri?, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    SingleInputTool(stringResource(R.string.tool_video_convert), input, back) { uri, size ->
        var mode by rememberSaveable { mutableStateOf(ConvertMode.REMUX) }
        // Encoder support is checked once for the life of this composition.
        val hevc = remember { VideoTools.encoderAvailable(VideoCodec.HEVC) }
        Label(stringResource(R.string.tools_codec))
        ConvertMode.entries.forEach { m ->
            val enabled = m != ConvertMode.HEVC || hevc
            MsRow(
                stringResource(m.label), onClick = if (enabled) ({ mode = m }) else null, showChevron = false,
                trailing = { RadioButton(mode == m, { mode = m }, enabled = enabled) },
            )
        }
        if (!hevc) InfoBanner(stringResource(R.string.tools_hevc_unavailable))
        // The banner explains remux or transcode, depending on the current mode.
        InfoBanner(stringResource(if (mode == ConvertMode.REMUX) R.string.convert_remux_explain else R.string.convert_transcode_explain))
        val title = stringResource(R.string.tools_job_convert)
        MsPrimaryButton(stringResource(R.string.action_convert), {
            val ctx = c.appContext
            // mode is delegated state, so reading it later inside the job would give whatever
            // value it has then. Copying it here fixes the choice made at the click.
            val chosenMode = mode
            enqueueTool(c, title, "video_convert") { jc ->
                val out = outFile(ctx, "mp4")
                val codec = if (chosenMode == ConvertMode.HEVC) VideoCodec.HEVC else VideoCodec.H264
                val r = VideoTools.run(ctx, VideoJob(uri, out, codec = codec, allowPassthrough = chosenMode == ConvertMode.REMUX), jc::progress)
                publish(c, out, baseName(ctx, uri) + ".mp4", "video/mp4", "Converted", OperationType.CONVERSION, size)
                    .copy(note = ctx.getString(if (r.transcodedVideo) R.string.convert_result_transcoded else R.string.convert_result_remuxed))
            }
            back()
        }, Modifier.fillMaxWidth())
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoTrimScreen(input: Uri?, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    SingleInputTool(stringResource(R.string.tool_video_trim), input, back) { uri, size ->
        val duration = remember(uri) { probeMedia(c.appContext, uri).first }
        // The range starts as the full length. It is keyed on uri and not saved, so a new pick
        // resets it.
        var range by remember(uri) { mutableStateOf(0f..duration.toFloat()) }
        VideoPreview(uri)
        // The range is at least 0..1, so the slider still has a span when the duration is 0. The
        // range then stays 0..0 and the button is disabled.
        RangeSlider(range, { range = it }, valueRange = 0f..duration.coerceAtLeast(1L).toFloat())
        // The slider's floats are truncated to whole milliseconds.
        val start = range.start.toLong()
        val end = range.endInclusive.toLong()
        KeyValueRow(stringResource(R.string.trim_start), Formatters.duration(start))
        KeyValueRow(stringResource(R.string.trim_end), Formatters.duration(end))
        KeyValueRow(stringResource(R.string.trim_length), Formatters.duration(end - start))
        val title = stringResource(R.string.tools_job_trim)
        MsPrimaryButton(stringResource(R.string.trim_export), {
            val ctx = c.appContext
            enqueueTool(c, title, "video_trim") { jc ->
                val out = outFile(ctx, "mp4")
                // allowPassthrough lets the engine keep the streams as they are while cutting
                // startMs..endMs.
                VideoTools.run(ctx, VideoJob(uri, out, startMs = start, endMs = end, allowPassthrough = true), jc::progress)
                publish(c, out, baseName(ctx, uri) + ".mp4", "video/mp4", "Trimmed", OperationType.TRIM, size)
            }
            back()
        }, Modifier.fillMaxWidth(), enabled = end > start)
    }
}

@Composable
fun AudioExtractScreen(input: Uri?, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    // Audio files are accepted too, not only videos.
    SingleInputTool(stringResource(R.string.tool_audio_extract), input, back, arrayOf("video/*", "audio/*")) { uri, size ->
        var format by rememberSaveable { mutableStateOf(AudioFormat.M4A) }
        val hasAudio = remember(uri) { probeMedia(c.appContext, uri).second }
        Label(stringResource(R.string.tools_format))
        SegmentedControl(AudioFormat.entries, format, { stringResource(it.label) }, { format = it })
        Text(stringResource(R.string.audio_mp3_note), style = Ms.type.bodySmall, color = Ms.colors.textSecondary)
        if (!hasAudio) InfoBanner(stringResource(R.string.audio_no_track), kind = BannerKind.WARNING)
        val title = stringResource(R.string.tools_job_audio)
        MsPrimaryButton(stringResource(R.string.audio_extract), {
            val ctx = c.appContext
            // The format is copied at the click, like chosenMode in the convert screen.
            val wav = format == AudioFormat.WAV
            enqueueTool(c, title, "audio_extract") { jc ->
                val out = outFile(ctx, if (wav) "wav" else "m4a")
                if (wav) {
                    // WAV goes through AudioTools.
                    AudioTools.extractWav(ctx, uri, out, onProgress = jc::progress)
                } else {
                    // M4A reuses the video engine with removeVideo, which keeps only the audio in
                    // an mp4 container (saved as audio/mp4).
                    VideoTools.run(ctx, VideoJob(uri, out, removeVideo = true), jc::progress)
                }
                // The extension comes from the output file, so the name and the format always
                // agree.
                val name = baseName(ctx, uri) + "." + out.extension
                publish(c, out, name, if (wav) "audio/x-wav" else "audio/mp4", "Audio", OperationType.AUDIO_EXTRACT, size)
            }
            back()
        }, Modifier.fillMaxWidth(), enabled = hasAudio)
    }
}

@Composable
fun GifScreen(input: Uri?, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    SingleInputTool(stringResource(R.string.tool_gif), input, back) { uri, size ->
        val duration = remember(uri) { probeMedia(c.appContext, uri).first }
        // The start is reset for each uri and isn't saved. fps and width are saved.
        var startMs by remember(uri) { mutableFloatStateOf(0f) }
        var fps by rememberSaveable { mutableIntStateOf(10) }
        var width by rememberSaveable { mutableIntStateOf(320) }
        VideoPreview(uri)
        val start = startMs.toLong()
        // The clip runs to the end of the video, at most GifMaker.MAX_DURATION_MS.
        val length = if (duration > 0) (duration - start).coerceIn(0L, GifMaker.MAX_DURATION_MS) else GifMaker.MAX_DURATION_MS
        Label(stringResource(R.string.gif_segment) + " · " + Formatters.duration(start) + " – " + Formatters.duration(start + length))
        // The slider stops one second before the end, so at least a second remains. For example,
        // duration 12 000 gives 0..11 000; a duration of 1 001 or less gives 0..1.
        Slider(startMs, { startMs = it }, valueRange = 0f..(duration - 1000L).coerceAtLeast(1L).toFloat())
        KeyValueRow(stringResource(R.string.gif_max), Formatters.duration(GifMaker.MAX_DURATION_MS))
        Label(stringResource(R.string.gif_fps))
        SegmentedControl(listOf(5, 10, 15), fps, { "$it" }, { fps = it })
        Label(stringResource(R.string.gif_width))
        SegmentedControl(listOf(240, 320, 480), width, { "$it px" }, { width = it })
        // Worked examples: fps 10 and length 9 000 give 90 frames. A length of 0 counts as 200 ms
        // and gives 2 frames. The result is never below 1.
        val frames = (fps * length.coerceAtLeast(200L) / 1000L).toInt().coerceAtLeast(1)
        Text(pluralStringResource(R.plurals.gif_frames, frames, frames), style = Ms.type.bodySmall, color = Ms.colors.textSecondary)
        val title = stringResource(R.string.tools_job_gif)
        MsPrimaryButton(stringResource(R.string.gif_create), {
            val ctx = c.appContext
            // The GifJob is built from a function of the output file, because that file is only
            // created inside the queued job.
            val job = { out: File -> GifJob(uri, out, start, start + length, fps, width) }
            enqueueTool(c, title, "gif") { jc ->
                val out = outFile(ctx, "gif")
                // GifMaker writes into out and reports progress through the job.
                GifMaker.make(ctx, job(out), jc::progress)
                publish(c, out, baseName(ctx, uri) + ".gif", "image/gif", "GIF", OperationType.GIF, size)
            }
            back()
        }, Modifier.fillMaxWidth())
    }
}

/**
 * Each enum entry maps to its label string. Since this when has no else branch, a new entry won't
 * compile until it is mapped.
 */
private val Preset.label: Int
    get() = when (this) {
        Preset.HIGH -> R.string.preset_high
        Preset.BALANCED -> R.string.preset_balanced
        Preset.SMALL -> R.string.preset_small
        Preset.CUSTOM -> R.string.preset_custom
    }

private val ConvertMode.label: Int
    get() = when (this) {
        ConvertMode.REMUX -> R.string.convert_remux
        ConvertMode.H264 -> R.string.convert_h264
        ConvertMode.HEVC -> R.string.convert_hevc
    }

private val AudioFormat.label: Int
    get() = when (this) {
        AudioFormat.M4A -> R.string.audio_m4a
        AudioFormat.WAV -> R.string.audio_wav
    }
