/*
 * Runs the library's Compose screens in Robolectric with native graphics, so drawings of the
 * window carry real pixels. Each test installs device stubs, marks onboarding done, adds files to
 * the stub media store with set dates and a Camera relative path, and opens MainActivity by a deep
 * link; the scenario is closed after each test. Assertions read semantics nodes, such as tile
 * order from nodes that define Selected and texts by substring. For drawing, they read pixels of
 * the decor view rendered into a bitmap, and state checks go to the container's database. Media
 * permissions are granted per test, and one test leaves them out.
 */
package com.raldarel.app.library

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil3.SingletonImageLoader
import com.raldarel.app.MainActivity
import com.raldarel.app.R
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.OperationType
import com.raldarel.stubs.StubDevice
import com.raldarel.stubs.StubMediaStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    /**
     * Kept so tearDown can close whatever open() launched; it stays null in a test that opens
     * nothing.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        StubDevice.install(app)
        runBlocking { app.container.settings.setOnboardingDone(true) }
    }

    @After fun tearDown() { scenario?.close() }

    /**
     * Granted per test before open(); a test that skips this sees the app without media access.
     */
    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
    )

    private fun open(link: String) {
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))
        compose.waitForIdle()
    }

    private fun s(id: Int) = app.getString(id)
    /**
     * Substring and unmerged, so text inside a merged tile or a longer label is still found.
     */
    private fun text(t: String) = compose.onNodeWithText(t, substring = true, useUnmergedTree = true)
    /**
     * The second argument, true, is useUnmergedTree, matching text().
     */
    private fun await(t: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(t, substring = true), true).fetchSemanticsNodes().isNotEmpty() }
    private fun awaitDesc(d: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Counts matching text nodes in the unmerged tree; 0 means the text isn't shown.
     */
    private fun count(t: String) = compose.onAllNodes(hasText(t, substring = true), true).fetchSemanticsNodes().size

    /** Names of the grid tiles, in their order on screen. */
    private fun tiles(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
        .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull() }

    /** A file of [collection] ("images", "video" or "audio") in the Camera album; dates in seconds. */
    private fun add(collection: String, name: String, mime: String, bytes: ByteArray, added: Long, width: Int = 0, height: Int = 0) =
        putMedia(app, Uri.parse("content://media/external/$collection/media"), name, mime, bytes) {
            put(MediaStore.MediaColumns.DATE_ADDED, added); put(MediaStore.MediaColumns.DATE_MODIFIED, added)
            put(MediaStore.MediaColumns.DATE_TAKEN, added * 1000); put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/")
            put(MediaStore.MediaColumns.WIDTH, width); put(MediaStore.MediaColumns.HEIGHT, height)
        }

    /**
     * Encodes a w×h image through ImageIO, taking each pixel's RGB from [px]; the format defaults
     * to png.
     */
    private fun image(w: Int, h: Int, format: String = "png", px: (Int, Int) -> Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, px(x, y))
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    /** The window as it is drawn now. */
    private fun screen(): Bitmap {
        lateinit var shot: Bitmap
        scenario!!.onActivity { a ->
            val root = a.window.decorView
            // Draws the decor view into a new ARGB bitmap of its size, on the activity's thread.
            shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        }
        return shot
    }

    /**
     * Falling ramp with gray 255 - x*255/w copied into R, G and B; for w = 40, column 20 gives 255
     * - 127 = 128. A [dot] puts one red pixel at (dot, dot), and the default -1 never matches.
     */
    private fun gradient(w: Int, h: Int, dot: Int = -1) = image(w, h) { x, y ->
        if (x == dot && y == dot) 0xFF0000 else (255 - x * 255 / w).let { it * 0x10101 }
    }

    @Test fun libraryListsEachTabAndSorts() {
        grant()
        // b_beach is newer (added 300) but a_alps comes first by name, so the two sorts give
        // opposite orders.
        add("images", "b_beach.png", "image/png", gradient(40, 30), added = 300, width = 40, height = 30)
        add("images", "a_alps.png", "image/png", gradient(80, 60), added = 100, width = 80, height = 60)
        add("video", "clip.mp4", "video/mp4", ByteArray(5000), added = 200)
        add("audio", "song.mp3", "audio/mpeg", ByteArray(3000), added = 400)
        open("raldarel://library")
        awaitDesc("clip.mp4")
        // The default grid holds the images and the video but not the audio; order isn't checked
        // here.
        assertEquals(setOf("b_beach.png", "a_alps.png", "clip.mp4"), tiles().toSet())
        text(s(R.string.filter_photos)).performClick()
        compose.waitForIdle()
        // Photos in the default order: b_beach (added 300) before a_alps (added 100).
        assertEquals(listOf("b_beach.png", "a_alps.png"), tiles())
        compose.onNodeWithContentDescription(s(R.string.action_sort)).performClick()
        text(s(R.string.sort_name)).performClick()
        compose.waitForIdle()
        // Sorting by name puts a_alps first.
        assertEquals(listOf("a_alps.png", "b_beach.png"), tiles())
        text(s(R.string.filter_videos)).performClick()
        awaitDesc("clip.mp4")
        assertEquals(listOf("clip.mp4"), tiles())
        text(s(R.string.filter_audio)).performClick()
        awaitDesc("song.mp3")
        assertEquals(listOf("song.mp3"), tiles())
        text(s(R.string.filter_albums)).performClick()
        // The albums tab lists Camera, the folder from the DCIM/Camera/ relative path.
        await("Camera")
    }

    @Test fun photosTabDrawsFourPhotosAtOnce() {
        grant()
        val photos = mapOf("red.png" to 0xFF0000, "green.png" to 0x00FF00, "blue.png" to 0x0000FF, "yellow.png" to 0xFFFF00)
        // Each photo gets a solid colour and its own date, from 100 to 103.
        photos.entries.forEachIndexed { i, (name, rgb) -> add("images", name, "image/png", image(64, 64) { _, _ -> rgb }, added = 100L + i) }
        // The image loader outlives a test in this JVM while the media store's ids start again: no earlier photo is kept.
        SingletonImageLoader.get(app).memoryCache?.clear()
        open("raldarel://library")
        text(s(R.string.filter_photos)).performClick()
        photos.keys.forEach { awaitDesc(it) }
        // The app's image loader decodes the four at the same time; each tile then shows its photo, once
        // the device's clock has run through their fade-in.
        compose.waitUntil(10_000) {
            // Each poll moves the main looper's clock 100 ms so the loads and fades can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val shot = screen()
            photos.all { (name, rgb) ->
                val at = compose.onNodeWithContentDescription(name).fetchSemanticsNode().boundsInWindow.center
                // Alpha is masked off, so only the RGB at each tile's centre is compared with its
                // solid colour.
                shot.getPixel(at.x.toInt(), at.y.toInt()) and 0xFFFFFF == rgb
            }
        }
    }

    @Test fun deleteGoesThroughConsentAndIsRecorded() {
        grant()
        add("images", "keep.png", "image/png", gradient(20, 20), added = 100)
        add("images", "gone.png", "image/png", gradient(30, 30), added = 200)
        open("raldarel://library")
        awaitDesc("gone.png")
        // A long press selects gone.png; delete then offers the move to trash.
        compose.onNodeWithContentDescription("gone.png").performTouchInput { longClick() }
        compose.onNodeWithContentDescription(s(R.string.action_delete)).performClick()
        text(s(R.string.lib_move_to_trash)).performClick()
        compose.waitForIdle()
        // The system dialog: the user accepts and the system trashes the item.
        scenario!!.onActivity { a ->
            val request = shadowOf(a).lastIntentSenderRequest
            StubMediaStore.accept(request.intentSender)
            a.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        }
        // Only keep.png remains in the grid once the trash result comes back.
        compose.waitUntil(5_000) { tiles() == listOf("keep.png") }
        // The operations log is a flow; it is polled until a row appears, and then exactly one
        // DELETE row with one success must exist.
        val ops = app.container.db.operations().all()
        compose.waitUntil(5_000) { runBlocking { ops.first() }.isNotEmpty() }
        val op = runBlocking { ops.first() }.single()
        assertEquals(OperationType.DELETE, op.type)
        assertEquals(1, op.successCount)
    }

    @Test fun duplicatesKeepOneOfTwoIdenticalCopies() {
        grant()
        val bytes = gradient(50, 50)
        // Same bytes with different dates; other.png differs by one red pixel at (3, 3).
        add("images", "copy1.png", "image/png", bytes, added = 100)
        add("images", "copy2.png", "image/png", bytes, added = 200)
        add("images", "other.png", "image/png", gradient(50, 50, dot = 3), added = 300)
        open("raldarel://home")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(s(R.string.tool_duplicates)))
        text(s(R.string.tool_duplicates)).performClick()
        await(s(R.string.dup_keep))
        // One group of two: one copy marked keep and one marked for deletion.
        assertEquals(1, count(s(R.string.dup_keep)))
        assertEquals(1, count(s(R.string.dup_will_delete)))
        // The newer copy is the one to keep; "other" is in no group.
        compose.onNode(hasText("copy2.png") and hasText(s(R.string.dup_keep), substring = true)).assertExists()
        assertEquals(0, count("other.png"))
        // Reclaimable space equals one copy's size, shown as the reclaim label, a colon and the
        // formatted bytes.
        text(s(R.string.dup_reclaim) + ": " + Formatters.bytes(bytes.size.toLong())).assertExists()
    }

    @Test fun analyticsCleanupLargeFilesAndSimilarPhotos() {
        grant()
        // shot1 and shot2 differ by a single red pixel and should form one similar group; dark.png
        // is a rising ramp of x*4, the reverse of their falling gradient, and stays out.
        add("images", "shot1.png", "image/png", gradient(64, 48), added = 100)
        add("images", "shot2.png", "image/png", gradient(64, 48, dot = 10), added = 1000)
        add("images", "dark.png", "image/png", image(64, 48) { x, _ -> x * 4 * 0x10101 }, added = 2000)
        add("video", "big.mp4", "video/mp4", ByteArray(90_000), added = 50)
        add("audio", "tune.mp3", "audio/mpeg", ByteArray(20_000), added = 60)
        open("raldarel://home")
        text(s(R.string.home_storage_title)).performClick()
        await(s(R.string.lib_media_breakdown))
        // Breakdown rows read count · size: one video of 90,000 bytes and one audio of 20,000; for
        // the three images only "3 · " is matched.
        text("1 · ${Formatters.bytes(90_000)}").assertExists()
        text("1 · ${Formatters.bytes(20_000)}").assertExists()
        text("3 · ").assertExists()
        text(s(R.string.lib_cleanup)).performScrollTo().performClick()
        text(s(R.string.lib_large_files)).performClick()
        await("big.mp4")
        val names = setOf("big.mp4", "tune.mp3", "shot1.png", "shot2.png", "dark.png")
        // All text nodes in screen order, filtered down to file names, put the 90,000-byte video
        // first and the 20,000-byte audio second.
        val order = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
            .mapNotNull { it.config[SemanticsProperties.Text].firstOrNull()?.text }.filter { it in names }
        assertEquals(listOf("big.mp4", "tune.mp3"), order.take(2))
        // Back leaves the large-files list so the similar-photos entry can be opened.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        text(s(R.string.dup_similar)).performClick()
        await(s(R.string.dup_keep))
        assertEquals(1, count(s(R.string.dup_keep)))
        text("shot1.png").assertExists()
        text("shot2.png").assertExists()
        assertEquals(0, count("dark.png"))
    }

    @Test fun viewerOpensAnImageAndDetailsShowSizeAndExif() {
        grant()
        val file = File(app.cacheDir, "exif.jpg")
        // A 32×24 JPEG, red in the left half and blue in the right; the EXIF Make tag is saved
        // into the file before its bytes are read, so the size shown includes it.
        file.writeBytes(image(32, 24, "jpg") { x, _ -> if (x < 16) 0xFF0000 else 0x0000FF })
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_MAKE, "RaldaCam"); saveAttributes() }
        val bytes = file.readBytes()
        add("images", "photo.jpg", "image/jpeg", bytes, added = 100, width = 32, height = 24)
        open("raldarel://library")
        awaitDesc("photo.jpg")
        compose.onNodeWithContentDescription("photo.jpg").performClick()
        awaitDesc(s(R.string.action_details))
        // The app's image loader draws the photo across the screen: red on the left, blue on the right.
        compose.waitUntil(5_000) {
            val shot = screen()
            // Samples a quarter and three quarters across the middle row; loose thresholds allow
            // for JPEG artefacts and scaling.
            val (left, right) = shot.getPixel(shot.width / 4, shot.height / 2) to shot.getPixel(shot.width * 3 / 4, shot.height / 2)
            Color.red(left) > 200 && Color.blue(left) < 60 && Color.blue(right) > 200 && Color.red(right) < 60
        }
        compose.onNodeWithContentDescription(s(R.string.action_details)).performClick()
        await("RaldaCam")
        text(Formatters.bytes(bytes.size.toLong())).assertExists()
        // Details show the formatted byte size and the 32 × 24 dimensions.
        text("32 × 24").assertExists()
    }

    @Test fun withoutPermissionTheBannerAsksForIt() {
        // No grant() here: the file exists but must not be listed while access is missing.
        add("images", "hidden.png", "image/png", gradient(10, 10), added = 100)
        open("raldarel://library")
        await(s(R.string.lib_access_title))
        compose.onNodeWithText(s(R.string.lib_access_allow)).assertExists()
        assertEquals(0, count("hidden.png"))
    }
}
