package com.raldarel.app.library

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.raldarel.app.MainActivity
import com.raldarel.app.R
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.OperationType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Thumbnails::class])
class LibraryScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    private lateinit var media: FakeMediaStore
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        media = FakeMediaStore.install()
        // Robolectric's ImageDecoder cannot read a descriptor: Coil decodes through BitmapFactory here.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(app).imageDecoderEnabled(false).build())
        runBlocking { app.container.settings.setOnboardingDone(true) }
    }

    @After fun tearDown() { scenario?.close() }

    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
    )

    private fun open(link: String) {
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))
        compose.waitForIdle()
    }

    private fun s(id: Int) = app.getString(id)
    private fun text(t: String) = compose.onNodeWithText(t, substring = true, useUnmergedTree = true)
    private fun await(t: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(t, substring = true), true).fetchSemanticsNodes().isNotEmpty() }
    private fun awaitDesc(d: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().isNotEmpty() }
    private fun count(t: String) = compose.onAllNodes(hasText(t, substring = true), true).fetchSemanticsNodes().size

    /** Names of the grid tiles, in their order on screen. */
    private fun tiles(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
        .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull() }

    private fun image(w: Int, h: Int, format: String = "png", px: (Int, Int) -> Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, px(x, y))
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    private fun gradient(w: Int, h: Int, dot: Int = -1) = image(w, h) { x, y ->
        if (x == dot && y == dot) 0xFF0000 else (255 - x * 255 / w).let { it * 0x10101 }
    }

    @Test fun libraryListsEachTabAndSorts() {
        grant()
        media.add("images", "b_beach.png", "image/png", gradient(40, 30), added = 300, width = 40, height = 30)
        media.add("images", "a_alps.png", "image/png", gradient(80, 60), added = 100, width = 80, height = 60)
        media.add("video", "clip.mp4", "video/mp4", ByteArray(5000), added = 200)
        media.add("audio", "song.mp3", "audio/mpeg", ByteArray(3000), added = 400)
        open("raldarel://library")
        awaitDesc("clip.mp4")
        assertEquals(setOf("b_beach.png", "a_alps.png", "clip.mp4"), tiles().toSet())
        text(s(R.string.filter_photos)).performClick()
        compose.waitForIdle()
        assertEquals(listOf("b_beach.png", "a_alps.png"), tiles())
        compose.onNodeWithContentDescription(s(R.string.action_sort)).performClick()
        text(s(R.string.sort_name)).performClick()
        compose.waitForIdle()
        assertEquals(listOf("a_alps.png", "b_beach.png"), tiles())
        text(s(R.string.filter_videos)).performClick()
        awaitDesc("clip.mp4")
        assertEquals(listOf("clip.mp4"), tiles())
        text(s(R.string.filter_audio)).performClick()
        awaitDesc("song.mp3")
        assertEquals(listOf("song.mp3"), tiles())
        text(s(R.string.filter_albums)).performClick()
        await("Camera")
    }

    @Test fun deleteGoesThroughConsentAndIsRecorded() {
        grant()
        media.add("images", "keep.png", "image/png", gradient(20, 20), added = 100)
        media.add("images", "gone.png", "image/png", gradient(30, 30), added = 200)
        open("raldarel://library")
        awaitDesc("gone.png")
        compose.onNodeWithContentDescription("gone.png").performTouchInput { longClick() }
        compose.onNodeWithContentDescription(s(R.string.action_delete)).performClick()
        text(s(R.string.lib_move_to_trash)).performClick()
        compose.waitForIdle()
        // The system dialog: the user accepts and the system trashes the item.
        media.approve()
        scenario!!.onActivity { a ->
            val request = shadowOf(a).lastIntentSenderRequest
            a.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        }
        compose.waitUntil(5_000) { tiles() == listOf("keep.png") }
        val ops = app.container.db.operations().all()
        compose.waitUntil(5_000) { runBlocking { ops.first() }.isNotEmpty() }
        val op = runBlocking { ops.first() }.single()
        assertEquals(OperationType.DELETE, op.type)
        assertEquals(1, op.successCount)
    }

    @Test fun duplicatesKeepOneOfTwoIdenticalCopies() {
        grant()
        val bytes = gradient(50, 50)
        media.add("images", "copy1.png", "image/png", bytes, added = 100)
        media.add("images", "copy2.png", "image/png", bytes, added = 200)
        media.add("images", "other.png", "image/png", gradient(50, 50, dot = 3), added = 300)
        open("raldarel://home")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(s(R.string.tool_duplicates)))
        text(s(R.string.tool_duplicates)).performClick()
        await(s(R.string.dup_keep))
        assertEquals(1, count(s(R.string.dup_keep)))
        assertEquals(1, count(s(R.string.dup_will_delete)))
        // The newer copy is the one to keep; "other" is in no group.
        compose.onNode(hasText("copy2.png") and hasText(s(R.string.dup_keep), substring = true)).assertExists()
        assertEquals(0, count("other.png"))
        text(s(R.string.dup_reclaim) + ": " + Formatters.bytes(bytes.size.toLong())).assertExists()
    }

    @Test fun analyticsCleanupLargeFilesAndSimilarPhotos() {
        grant()
        media.add("images", "shot1.png", "image/png", gradient(64, 48), added = 100)
        media.add("images", "shot2.png", "image/png", gradient(64, 48, dot = 10), added = 1000)
        media.add("images", "dark.png", "image/png", image(64, 48) { x, _ -> x * 4 * 0x10101 }, added = 2000)
        media.add("video", "big.mp4", "video/mp4", ByteArray(90_000), added = 50)
        media.add("audio", "tune.mp3", "audio/mpeg", ByteArray(20_000), added = 60)
        open("raldarel://home")
        text(s(R.string.home_storage_title)).performClick()
        await(s(R.string.lib_media_breakdown))
        text("1 · ${Formatters.bytes(90_000)}").assertExists()
        text("1 · ${Formatters.bytes(20_000)}").assertExists()
        text("3 · ").assertExists()
        text(s(R.string.lib_cleanup)).performScrollTo().performClick()
        text(s(R.string.lib_large_files)).performClick()
        await("big.mp4")
        val names = setOf("big.mp4", "tune.mp3", "shot1.png", "shot2.png", "dark.png")
        val order = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
            .mapNotNull { it.config[SemanticsProperties.Text].firstOrNull()?.text }.filter { it in names }
        assertEquals(listOf("big.mp4", "tune.mp3"), order.take(2))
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
        file.writeBytes(image(32, 24, "jpg") { x, _ -> x * 0x80808 })
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_MAKE, "RaldaCam"); saveAttributes() }
        val bytes = file.readBytes()
        media.add("images", "photo.jpg", "image/jpeg", bytes, added = 100, width = 32, height = 24)
        open("raldarel://library")
        awaitDesc("photo.jpg")
        compose.onNodeWithContentDescription("photo.jpg").performClick()
        awaitDesc("photo.jpg")
        // Coil decodes off the main thread; give it a moment, then no decode error may show.
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        assertEquals(0, count(s(R.string.lib_cannot_decode)))
        compose.onNodeWithContentDescription(s(R.string.action_details)).performClick()
        await("RaldaCam")
        text(Formatters.bytes(bytes.size.toLong())).assertExists()
        text("32 × 24").assertExists()
    }

    @Test fun withoutPermissionTheBannerAsksForIt() {
        media.add("images", "hidden.png", "image/png", gradient(10, 10), added = 100)
        open("raldarel://library")
        await(s(R.string.lib_access_title))
        compose.onNodeWithText(s(R.string.lib_access_allow)).assertExists()
        assertEquals(0, count("hidden.png"))
    }
}
