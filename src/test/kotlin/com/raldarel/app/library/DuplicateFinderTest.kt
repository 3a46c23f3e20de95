/*
 * Checks duplicate handling in two ways: the keep suggestion of a DuplicateGroup built from
 * hand-made MediaItems, and the container's finder run against BMP files put into the stub media
 * store. The second test covers the finder's per-item fingerprint cache. It rewrites one file in
 * place, bumps its modification date and runs an exact scan. After that, the similar scan must no
 * longer pair the two files.
 */
package com.raldarel.app.library

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaKind
import com.raldarel.app.feature.library.data.DuplicateGroup
import com.raldarel.app.feature.library.data.GroupKind
import com.raldarel.stubs.StubDevice
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuplicateFinderTest {
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()

    /**
     * Square image with side [w] and [added] multiplied by 1000 in its date slot; all other
     * columns are fixed, so only resolution and date differ.
     */
    private fun item(id: Long, w: Int, added: Long) = MediaItem(
        id, Uri.parse("content://media/external/images/media/$id"), "$id.jpg", "image/jpeg", 10, added * 1000, 0, 0,
        w, w, 0, null, null, false, MediaKind.IMAGE,
    )

    @Test fun keepRulePrefersResolutionThenTheNewest() {
        // Item 2 wins by being 200 wide against 100, although item 1 is newer; with equal widths,
        // item 3 with the largest date, 9, wins.
        assertEquals(2L, DuplicateGroup(GroupKind.EXACT, listOf(item(1, 100, 5), item(2, 200, 1))).suggestedKeep.id)
        assertEquals(3L, DuplicateGroup(GroupKind.EXACT, listOf(item(1, 100, 5), item(3, 100, 9), item(4, 100, 1))).suggestedKeep.id)
    }

    private fun bmp(dark: Boolean): ByteArray {
        val img = BufferedImage(36, 32, BufferedImage.TYPE_INT_RGB)
        // Horizontal ramp: column x gets gray x*7 (0 to 245 over 36 columns) or 255 minus that,
        // copied into R, G and B by the ×0x10101 product.
        for (y in 0 until 32) for (x in 0 until 36) img.setRGB(x, y, (if (dark) x * 7 else 255 - x * 7) * 0x10101)
        // A BMP's size doesn't depend on its pixels.
        return ByteArrayOutputStream().also { ImageIO.write(img, "bmp", it) }.toByteArray()
    }

    /** A file rewritten in place must not keep the fingerprint cached for its old content. */
    @Test fun changedFileDoesNotInheritAStaleFingerprint() = runBlocking {
        StubDevice.install(app)
        val finder = app.container.duplicates
        val light = bmp(dark = false)
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val a = putMedia(app, images, "a.bmp", "image/bmp", light)
        putMedia(app, images, "b.bmp", "image/bmp", light)
        // With identical bytes the two files form one similar group, with 4 passed as the second
        // argument.
        assertEquals(1, finder.similar(app.container.media.queryAll(), 4) {}.size)
        // a.bmp now holds other pixels (its size still equal to b's), then an exact scan records
        // its new hash.
        app.contentResolver.openOutputStream(a, "wt")!!.use { it.write(bmp(dark = true)) }
        // A new modification date marks the row as changed.
        app.contentResolver.update(a, ContentValues().apply { put(MediaStore.MediaColumns.DATE_MODIFIED, 300L) }, null, null)
        finder.exact(app.container.media.queryAll()) {}
        // The dark and light ramps are inverses, so once the new fingerprint is in use the pair no
        // longer groups.
        assertEquals(0, finder.similar(app.container.media.queryAll(), 4) {}.size)
    }
}
