/*
 * Robolectric end-to-end tests of the Tools tab. Each test launches MainActivity, opens a tool
 * from the Tools list, answers the system picker with files written to cacheDir, starts the tool,
 * and waits on c.jobs until the job reaches a status. It then checks the saved media, the bytes
 * written, the operations table, the notification and the processing service. Video and audio
 * decoding come from Robolectric's shadows: ShadowMediaMetadataRetriever, ShadowMediaExtractor and
 * ShadowMediaCodec. The helpers are meant to be called in the order launch, openTool, pick, click,
 * awaitJob, and settled() bridges suspend settings calls while the main looper keeps turning.
 */
package com.raldarel.app.feature.tools

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.exifinterface.media.ExifInterface
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.MainActivity
import com.raldarel.app.R
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.storage.MediaKind
import com.raldarel.app.core.work.JobStatus
import com.raldarel.app.core.work.ProcessingService
import com.raldarel.app.core.work.ToolJob
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ToolsTest {
    /**
     * The rule launches no activity; finders act on the MainActivity each test launches itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    private val c get() = app.container
    private fun s(id: Int) = app.getString(id)
    /**
     * n is passed both as the quantity and as the format argument, so plural(tools_compress_n, 2)
     * picks the form for 2 and fills in "2".
     */
    private fun plural(id: Int, n: Int) = app.resources.getQuantityString(id, n, n)

    /**
     * Runs [block] off the main thread while the main looper keeps turning: DataStore runs an
     * edit's transform in its caller's context, so an edit started on Main would otherwise wait
     * for a thread this one blocks.
     */
    private fun <T> settled(block: suspend () -> T): T {
        // The block runs on the IO dispatcher, while this thread pumps the main looper every 5 ms
        // until the block completes. There is no time limit.
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        while (!d.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        // await returns the block's value or rethrows its exception.
        return runBlocking { d.await() }
    }

    private fun launch(): ActivityScenario<MainActivity> {
        // Onboarding is stored as done, and the notification permission granted, before the
        // activity starts, so the job notification checked later can be posted.
        settled { c.settings.setOnboardingDone(true) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** From the Tools tab, opens the tool whose row reads [row]. */
    private fun openTool(row: Int) {
        // Goes through the tab first, so this works from any screen that shows the bottom tabs.
        rule.onNodeWithText(s(R.string.tab_tools)).performClick()
        rule.onNodeWithText(s(row)).performScrollTo().performClick()
    }

    /** Taps the screen's pick card and answers the system picker it opened with [uris]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, label: Int, vararg uris: Uri) {
        // Tapping the card starts the picker for a result, which the shadow records rather than
        // opening.
        rule.onNodeWithText(s(label)).performClick()
        scenario.onActivity { a ->
            val shadow = shadowOf(a)
            val request = shadow.nextStartedActivityForResult
            val result = Intent()
            // A picker that allows several files is answered with ClipData: the first URI opens it
            // and the rest are added as items, so two URIs give two items. A single picker gets
            // the first URI as data. At least one URI is required.
            if (request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                result.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            } else {
                result.data = uris[0]
            }
            // Delivers RESULT_OK for the recorded intent to the activity's result callback, as the
            // picker would.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, result)
        }
        rule.waitForIdle()
    }

    /**
     * Scrolls before clicking; this throws if the text matches no node or more than one.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Waits for the job [title] to reach [end], then shows the top of the Tools list (the jobs panel). */
    private fun awaitJob(title: String, end: JobStatus): ToolJob {
        // Polls the job list for up to 30 s for any job with that title in the wanted status.
        rule.waitUntil(30_000) { c.jobs.jobs.value.any { it.title == title && it.status == end } }
        // Scrolls the Tools list back to its first index, where the jobs panel sits, so the
        // assertions that follow can find it.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Returns the last entry with that title in the list as it is after the wait.
        return c.jobs.jobs.value.last { it.title == title }
    }

    private fun image(name: String, format: Bitmap.CompressFormat, seed: Int): Uri {
        val (w, h) = 320 to 240
        // Builds an opaque 320×240 gradient in which red is (x+seed) and 0xFF, green is (2y) and
        // 0xFF, and blue is (x xor y) and 0xFF. For x=10, y=3 and seed 90 that gives 0xFF640609.
        // The seed makes two images with the same name pattern differ.
        val px = IntArray(w * h) { i -> val x = i % w; val y = i / w; (0xFF shl 24) or ((x + seed) and 0xFF shl 16) or ((y * 2) and 0xFF shl 8) or ((x xor y) and 0xFF) }
        val f = File(app.cacheDir, name)
        // Quality 100 makes the source as large as the format allows, so a compressed output is
        // expected to come out smaller.
        f.outputStream().use { Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(format, 100, it) }
        return Uri.fromFile(f)
    }

    /**
     * Reads what the app saved of one media kind through the container's media store.
     */
    private fun saved(kind: MediaKind) = runBlocking { c.media.query(kind) }
    private fun bytes(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun photoCompressAndConvertRunToDoneAndAreSavedAndRecorded() {
        val scenario = launch()
        val a = image("a.jpg", Bitmap.CompressFormat.JPEG, 0)
        val b = image("b.jpg", Bitmap.CompressFormat.JPEG, 90)
        openTool(R.string.tool_photo_compress)
        pick(scenario, R.string.tools_pick_photos, a, b)
        // The button label carries the number of picked photos, so it is looked up with the same
        // count of 2.
        click(plural(R.plurals.tools_compress_n, 2))
        val job = awaitJob(plural(R.plurals.tools_job_photos, 2), JobStatus.DONE)
        // Back on the Tools tab the jobs panel shows the finished job.
        rule.onNodeWithText(job.title).assertExists()
        rule.onNodeWithText(s(R.string.dl_status_done)).assertExists()
        // Starting a job starts ProcessingService.
        assertEquals(ProcessingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // single() requires exactly one posted notification, and its title must be the job's
        // title.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(job.title, note.extras.getString(Notification.EXTRA_TITLE))
        // Android starts it in the foreground only as a type the manifest declares, with the type's permission.
        val type = Robolectric.buildService(ProcessingService::class.java).create().startCommand(0, 1).get().foregroundServiceType
        // The runtime type ANDed with the manifest's declared type must give the runtime type
        // back, so every runtime bit must also be declared.
        assertEquals(type, type and app.packageManager.getServiceInfo(ComponentName(app, ProcessingService::class.java), 0).foregroundServiceType)
        assertTrue(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROCESSING in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // Dismissing the finished job hands the workflow to the ads layer, which counts it.
        val workflows = settled { c.settings.adState().second }
        rule.onNodeWithContentDescription(s(R.string.action_done)).performClick()
        // Reads again through settled on each poll, until the count has grown by exactly one.
        rule.waitUntil(5_000) { settled { c.settings.adState().second } == workflows + 1 }

        val out = saved(MediaKind.IMAGE)
        val inputs = mapOf("a.jpg" to File(a.path!!).length(), "b.jpg" to File(b.path!!).length())
        inputs.forEach { (name, size) ->
            val item = out.single { it.name == name }
            val n = bytes(item.uri).size.toLong()
            // Each output must be non-empty and strictly smaller than its input: for an input of
            // 5000 bytes, anything from 1 to 4999 bytes passes.
            assertTrue("$n < $size", n in 1 until size)
        }
        // The job's inputBytes equals the summed sizes of both source files.
        assertEquals(inputs.values.sum(), job.inputBytes)
        val history = runBlocking { c.db.operations().all().first() }
        // Each compressed file is recorded as its own PHOTO_COMPRESS operation, titled with its
        // name.
        assertEquals(setOf("a.jpg", "b.jpg"), history.filter { it.type == OperationType.PHOTO_COMPRESS }.map { it.title }.toSet())

        // Convert: one PNG to JPEG (the default format).
        rule.onNodeWithText(s(R.string.tool_photo_convert)).performScrollTo().performClick()
        pick(scenario, R.string.tools_pick_photos, image("logo.png", Bitmap.CompressFormat.PNG, 7))
        click(plural(R.plurals.photo_process_n, 1))
        val converted = awaitJob(plural(R.plurals.tools_job_photos, 1), JobStatus.DONE)
        // The output keeps the base name and takes the .jpg extension, and the job's resultUri
        // points at that saved item.
        val jpeg = saved(MediaKind.IMAGE).single { it.name == "logo.jpg" }
        assertEquals("image/jpeg", jpeg.mime)
        assertEquals(jpeg.uri.toString(), converted.resultUri)
        scenario.close()
    }

    @Test
    fun gifAndWavExtractRunToDone() {
        val scenario = launch()
        // The file's 64 bytes are never decoded; the shadows below answer for this data source
        // instead.
        val video = Uri.fromFile(File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        val source = DataSource.toDataSource(app, video)
        // Metadata for the shadowed retriever: a 1000 ms clip, 64×48, with an audio track.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        // 10 fps over the whole second: frames every 100 ms, scaled to the video's 64 px width.
        for (i in 0 until 10) {
            val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF000000.toInt() or (i * 25 shl 16)) }
            // Frame times are in microseconds, so i*100_000 places the frames 100 ms apart. Each
            // frame's red channel is i*25, from 0 to 225.
            ShadowMediaMetadataRetriever.addScaledFrame(source, i * 100_000L, 64, 48, frame)
        }
        openTool(R.string.tool_gif)
        pick(scenario, R.string.tools_pick_video, video)
        // The frame count shown for the picked clip must be 10.
        rule.onNodeWithText(plural(R.plurals.gif_frames, 10)).assertExists()
        click(s(R.string.gif_create))
        val gif = awaitJob(s(R.string.tools_job_gif), JobStatus.DONE)
        val saved = saved(MediaKind.IMAGE).single { it.name == "clip.gif" }
        assertEquals(gif.resultUri, saved.uri.toString())
        val head = bytes(saved.uri)
        // A GIF starts with the ASCII signature "GIF89a".
        assertEquals("GIF89a", String(head, 0, 6, Charsets.US_ASCII))

        // Audio: Robolectric has no real decoder; a pass-through "decoder" for raw PCM lets the
        // WAV path run through extractWav.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        // One raw-audio track at 8000 Hz in mono, 8000 bytes long, which the pass-through decoder
        // copies straight through.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1), ByteArray(8000) { (it * 7).toByte() })
        rule.onNodeWithText(s(R.string.tool_audio_extract)).performScrollTo().performClick()
        pick(scenario, R.string.tools_pick_video, video)
        // Picks the WAV output option before starting the extraction.
        click(s(R.string.audio_wav))
        click(s(R.string.audio_extract))
        awaitJob(s(R.string.tools_job_audio), JobStatus.DONE)
        val wav = saved(MediaKind.AUDIO).single { it.name == "clip.wav" }
        // A WAV file starts with the ASCII "RIFF" chunk id.
        assertEquals("RIFF", String(bytes(wav.uri), 0, 4, Charsets.US_ASCII))
        // Both runs are recorded in the operations table, one as GIF and one as AUDIO_EXTRACT.
        assertTrue(runBlocking { c.db.operations().all().first() }.map { it.type }.containsAll(listOf(OperationType.GIF, OperationType.AUDIO_EXTRACT)))
        scenario.close()
    }

    @Test
    fun queuedJobIsCancelledFromThePanelAndTheNativeAdStaysHidden() {
        val scenario = launch()
        // A job that holds the queue, so the next one waits.
        val hold = CompletableDeferred<Unit>()
        // The job suspends on hold until the test completes it, then ends with Outcome(null, 0).
        c.jobs.enqueue("hold") { hold.await(); com.raldarel.app.core.work.ToolJobManager.Outcome(null, 0) }
        openTool(R.string.tool_photo_compress)
        pick(scenario, R.string.tools_pick_photos, image("q.jpg", Bitmap.CompressFormat.JPEG, 3))
        click(plural(R.plurals.tools_compress_n, 1))
        val title = plural(R.plurals.tools_job_photos, 1)
        rule.onNodeWithText(title).assertExists()
        // Exactly one job shows as queued, the photo job waiting behind "hold".
        rule.onAllNodesWithText(s(R.string.dl_status_queued)).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        // The newest job is drawn first, so its cancel button is the first one.
        rule.onAllNodesWithContentDescription(s(R.string.action_cancel))[0].performClick()
        // Hold is released only after the cancel, so the photo job is still queued when it is
        // cancelled.
        hold.complete(Unit)
        awaitJob("hold", JobStatus.DONE)
        // The photo job ends cancelled, and none of its output was saved.
        assertEquals(JobStatus.CANCELLED, c.jobs.jobs.value.single { it.title == title }.status)
        assertTrue(saved(MediaKind.IMAGE).none { it.name == "q.jpg" })

        // Ads were cleared for this returning user; the stand-in answers the tools card with no fill.
        rule.waitUntil(10_000) { c.ads.ready.value }
        rule.waitForIdle()
        rule.onNodeWithText(s(R.string.ad_label)).assertDoesNotExist()
        scenario.close()
    }

    @Test
    fun metadataToolShowsThePickedFilesDetails() {
        val scenario = launch()
        val photo = image("meta.jpg", Bitmap.CompressFormat.JPEG, 5)
        // Writes a camera make into the JPEG's EXIF in place, so the tool has a tag the test can
        // look for.
        ExifInterface(photo.path!!).apply { setAttribute(ExifInterface.TAG_MAKE, "RaldaCam"); saveAttributes() }
        openTool(R.string.tool_metadata)
        pick(scenario, R.string.tools_pick_file, photo)
        // The tool reads the file in the background, so the 320 × 240 dimensions are awaited
        // before the name and the make are checked.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("320 × 240").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("meta.jpg").assertExists()
        rule.onNodeWithText("RaldaCam").assertExists()
        scenario.close()
    }
}
