package com.raldarel.app.core.media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import kotlin.math.max

/** Cheap reads of an image or a content uri: sampled decode, byte size, display name. */
object MediaProbe {
    /**
     * Decodes with a power-of-two sample size, then scales so the long edge is at most [targetPx].
     * Never upscales. [open] is called twice (bounds, then pixels); null when either fails.
     */
    fun decodeSampled(open: () -> InputStream?, targetPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns null; only the filled options matter.
        (open() ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        val longEdge = max(bounds.outWidth, bounds.outHeight)
        if (longEdge <= 0) return null
        var sample = 1
        while (longEdge / (sample * 2) >= targetPx) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = open()?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val edge = max(bmp.width, bmp.height)
        if (edge <= targetPx) return bmp
        val w = (bmp.width.toLong() * targetPx / edge).toInt().coerceAtLeast(1)
        val h = (bmp.height.toLong() * targetPx / edge).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
        if (scaled !== bmp) bmp.recycle()
        return scaled
    }

    /** Size in bytes from the provider's SIZE column, else the file length; -1 when unknown. */
    fun size(resolver: ContentResolver, uri: Uri): Long {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path?.let { File(it).length() } ?: -1L
        val column = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
            }
        }.getOrNull()
        return column ?: runCatching {
            resolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull() ?: -1L
    }

    /** The provider's DISPLAY_NAME, or the file name for file uris; null when neither is known. */
    fun displayName(resolver: ContentResolver, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.lastPathSegment
        return runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
        }.getOrNull()
    }
}
