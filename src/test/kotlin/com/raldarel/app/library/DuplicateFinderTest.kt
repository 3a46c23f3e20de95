package com.raldarel.app.library

import android.content.ContentValues
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaKind
import com.raldarel.app.feature.library.data.DuplicateGroup
import com.raldarel.app.feature.library.data.GroupKind
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Thumbnails::class])
class DuplicateFinderTest {
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()

    private fun item(id: Long, w: Int, added: Long) = MediaItem(
        id, Uri.parse("content://media/external/images/media/$id"), "$id.jpg", "image/jpeg", 10, added * 1000, 0, 0,
        w, w, 0, null, null, false, MediaKind.IMAGE,
    )

    @Test fun keepRulePrefersResolutionThenTheNewest() {
        assertEquals(2L, DuplicateGroup(GroupKind.EXACT, listOf(item(1, 100, 5), item(2, 200, 1))).suggestedKeep.id)
        assertEquals(3L, DuplicateGroup(GroupKind.EXACT, listOf(item(1, 100, 5), item(3, 100, 9), item(4, 100, 1))).suggestedKeep.id)
    }

    private fun png(dark: Boolean): ByteArray {
        val img = BufferedImage(36, 32, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 32) for (x in 0 until 36) img.setRGB(x, y, (if (dark) x * 7 else 255 - x * 7) * 0x10101)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A file rewritten in place must not keep the fingerprint cached for its old content. */
    @Test fun changedFileDoesNotInheritAStaleFingerprint() = runBlocking {
        val media = FakeMediaStore.install()
        val finder = app.container.duplicates
        val light = png(dark = false)
        val a = media.add("images", "a.png", "image/png", light, added = 100)
        media.add("images", "b.png", "image/png", light, added = 200)
        assertEquals(1, finder.similar(app.container.media.queryAll(), 4) {}.size)
        // a.png now holds other pixels (its listed size kept equal to b's), then an exact scan
        // records its new hash.
        File(app.cacheDir, "fake-media/${a.lastPathSegment}").writeBytes(png(dark = true))
        media.update(a, ContentValues().apply { put("date_modified", 300L) }, null, null)
        finder.exact(app.container.media.queryAll()) {}
        assertEquals(0, finder.similar(app.container.media.queryAll(), 4) {}.size)
    }
}
