/*
 * Saves a 300-byte image through MediaStoreRepository under Robolectric. It checks that query,
 * exists and the content resolver all see the file with the same type, kind and bytes.
 */
package com.raldarel.app.core.storage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun savedFileIsFoundByQuery() = runBlocking {
        val repo = MediaStoreRepository(context)
        val bytes = ByteArray(300) { it.toByte() }
        // The name includes a trip/ path part. The assert below uses only endsWith, so it holds
        // whether or not the stored name keeps that prefix.
        val uri = repo.saveNew("trip/photo.jpg", "image/jpeg", sub = "Trips") { it.write(bytes) }
        // single with a predicate fails if no item or more than one item has this uri.
        val item = repo.query(MediaKind.IMAGE).single { it.uri == uri }
        assertEquals("image/jpeg", item.mime)
        assertTrue(item.name, item.name.endsWith("photo.jpg"))
        assertEquals(MediaKind.IMAGE, item.kind)
        assertTrue(repo.exists(uri))
        assertArrayEquals(bytes, context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }
}
