/*
 * Checks the perceptual image fingerprint helpers on synthetic pixel data. It covers dHash over a
 * 9x8 luma grid, the grouping of items whose hashes are close, and Laplacian variance as a
 * sharpness score. The grid helper builds grey ARGB pixels from a function of x and y, optionally
 * adds seeded noise, and turns each pixel into luma with ImageFingerprint.luma.
 */
package com.raldarel.app.core.media

import android.net.Uri
import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaKind
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImageFingerprintTest {
    /**
     * Only the id and its Uri vary between items; groups are compared by id.
     */
    private fun item(id: Long) = MediaItem(id, Uri.parse("content://media/external/images/media/$id"), "$id.jpg", "image/jpeg",
        1, 0, 0, 0, 9, 8, 0, null, null, false, MediaKind.IMAGE)

    /** 9x8 luma grid of a picture, as DuplicateFinder takes it from a scaled-down bitmap. */
    private fun grid(f: (Int, Int) -> Int, noise: Int = 0, seed: Long = 1): IntArray {
        val rnd = Random(seed)
        return IntArray(72) { i ->
            val argb = f(i % 9, i / 9).coerceIn(0, 255).let { v ->
                val n = if (noise > 0) rnd.nextInt(2 * noise + 1) - noise else 0
                val c = (v + n).coerceIn(0, 255)
                (0xFF shl 24) or (c shl 16) or (c shl 8) or c
            }
            ImageFingerprint.luma(argb)
        }
    }

    @Test
    fun nearIdenticalImagesGroupAndDifferentOnesStayApart() {
        val landscape: (Int, Int) -> Int = { x, y -> (x * 37 + y * y * 11) % 256 }
        val portrait: (Int, Int) -> Int = { x, y -> 255 - (y * 29 + x * x * 13) % 256 }
        val a = ImageFingerprint.dHash(grid(landscape))
        val a2 = ImageFingerprint.dHash(grid(landscape, noise = 2, seed = 7))
        val b = ImageFingerprint.dHash(grid(portrait))
        val b2 = ImageFingerprint.dHash(grid(portrait, noise = 2, seed = 9))
        // At threshold 10, each noisy copy joins its original while the two patterns stay apart;
        // the progress lambda is left empty.
        val groups = ImageFingerprint.groupSimilar(listOf(item(1) to a, item(2) to b, item(3) to a2, item(4) to b2), 10) {}
        assertEquals(setOf(setOf(1L, 3L), setOf(2L, 4L)), groups.map { g -> g.map { it.id }.toSet() }.toSet())
        // A lone image forms no group.
        assertEquals(0, ImageFingerprint.groupSimilar(listOf(item(1) to a, item(2) to b), 10) {}.size)
    }

    @Test
    fun sharpEdgesScoreAboveFlatBlur() {
        // Alternating 255 and 0 cells give a large Laplacian at every pixel, while the ramp rises
        // by 1 per column, so its second differences are near zero.
        val checker = IntArray(32 * 32) { i -> if ((i % 32 + i / 32) % 2 == 0) 255 else 0 }
        val flat = IntArray(32 * 32) { i -> 100 + (i % 32) }
        assertTrue(ImageFingerprint.laplacianVariance(checker, 32, 32) > 1000.0)
        assertTrue(ImageFingerprint.laplacianVariance(flat, 32, 32) < 1.0)
    }
}
