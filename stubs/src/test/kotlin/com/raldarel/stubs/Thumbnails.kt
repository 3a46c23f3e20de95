// Stand-in for the device's thumbnailer behind ContentResolver.loadThumbnail: Robolectric's
// ImageDecoder cannot decode the descriptor it reads, so this decodes the stream to fit the size.
package com.raldarel.stubs

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.CancellationSignal
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

@Implements(ContentResolver::class)
class Thumbnails : ShadowContentResolver() {
    @Implementation(minSdk = 29)
    fun loadThumbnail(uri: Uri, size: Size, signal: CancellationSignal?): Bitmap {
        val bmp = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        val k = minOf(1f, size.width.toFloat() / bmp.width, size.height.toFloat() / bmp.height)
        return Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt().coerceAtLeast(1), (bmp.height * k).toInt().coerceAtLeast(1), true)
    }
}
