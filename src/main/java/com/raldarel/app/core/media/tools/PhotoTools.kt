/*
 * Re-encodes a photo read from a content Uri into JPEG, PNG or WebP at a bounded size, and can
 * carry selected EXIF tags over to the result. process reads the image bounds, decodes at a target
 * edge through MediaProbe, and flattens transparency onto white when the target format lacks
 * alpha. It then compresses to job.output on the IO dispatcher. Only after that does it copy EXIF,
 * because copyExif opens the written file by path. KEEP_TAGS and GPS_TAGS are shared by the copy
 * and read paths.
 */
package com.raldarel.app.core.media.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.raldarel.app.core.media.MediaProbe
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhotoTools {
    /** Cheap probe: does the image declare an alpha channel? */
    fun hasAlpha(context: Context, uri: Uri): Boolean = runCatching {
        // Any exception, a null stream or a failed decode yields false.
        MediaProbe.decodeSampled({ context.contentResolver.openInputStream(uri) }, 64)?.hasAlpha() == true
    }.getOrDefault(false)

    suspend fun process(context: Context, job: PhotoJob): PhotoResult = withContext(Dispatchers.Default) {
        val resolver = context.contentResolver
        val inBytes = MediaProbe.size(resolver, job.input)

        // Read the dimensions first, without decoding any pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(job.input)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A null stream or an undecodable image leaves outWidth non-positive, so the failure is
        // reported before any pixel decode.
        if (bounds.outWidth <= 0) throw MediaProcessingException(MediaProcessingException.Reason.UNSUPPORTED_FORMAT)

        val longEdge = max(bounds.outWidth, bounds.outHeight)
        // The target never exceeds the long edge. For a 4000x3000 source, maxDimension 2000 gives
        // 2000, while 6000 or null gives 4000.
        val target = job.maxDimension?.coerceAtMost(longEdge) ?: longEdge
        val decoded = MediaProbe.decodeSampled({ resolver.openInputStream(job.input) }, target)
            ?: throw MediaProcessingException(MediaProcessingException.Reason.DECODER_ERROR)

        var bmp = decoded
        // Target format has no alpha: flatten onto white.
        if (!job.format.supportsAlpha && bmp.hasAlpha()) {
            val flat = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            Canvas(flat).apply { drawColor(0xFFFFFFFF.toInt()); drawBitmap(bmp, 0f, 0f, null) }
            // The source bitmap is freed once drawn, and bmp then points at the flattened copy.
            bmp.recycle(); bmp = flat
        }

        job.output.parentFile?.mkdirs()
        val fmt = when (job.format) {
            PhotoFormat.JPEG -> Bitmap.CompressFormat.JPEG
            PhotoFormat.PNG -> Bitmap.CompressFormat.PNG
            // On API 30 and later WebP is encoded lossy explicitly; older releases use the
            // deprecated WEBP constant.
            PhotoFormat.WEBP -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        }
        withContext(Dispatchers.IO) {
            // Quality is clamped, so 0 becomes 1 and 150 becomes 100.
            FileOutputStream(job.output).use { bmp.compress(fmt, job.quality.coerceIn(1, 100), it) }
        }
        // Width and height are read before recycle because a recycled bitmap must not be used.
        val w = bmp.width; val h = bmp.height
        bmp.recycle()

        // Copy the kept EXIF tags onto the re-encoded file; skipped for PNG output.
        if (job.keepMetadata && job.format != PhotoFormat.PNG) {
            withContext(Dispatchers.IO) {
                copyExif(context, job.input, job.output, includeGps = !job.removeLocation)
            }
        }
        // Output length is read after the EXIF save, so the reported size includes the rewritten
        // metadata.
        PhotoResult(job.output, inBytes, job.output.length(), w, h)
    }

    private val KEEP_TAGS = listOf(
        ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
        ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
        ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FLASH,
        ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT,
    )
    private val GPS_TAGS = listOf(
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
    )

    /**
     * Every failure is swallowed, leaving the output as compressed. A null input stream returns
     * from the function without touching the output.
     */
    internal fun copyExif(context: Context, from: Uri, to: File, includeGps: Boolean) {
        runCatching {
            val src = context.contentResolver.openInputStream(from)?.use { ExifInterface(it) } ?: return
            val dst = ExifInterface(to.absolutePath)   // writable only on files, not streams
            (KEEP_TAGS + if (includeGps) GPS_TAGS else emptyList()).forEach { tag ->
                src.getAttribute(tag)?.let { dst.setAttribute(tag, it) }
            }
            // Mark the output as upright.
            dst.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            // Rewrites the output file in place with the new tags.
            dst.saveAttributes()
        }
    }

    /** Non-blank values of the known tags, paired with their tag names. */
    fun readExif(context: Context, uri: Uri): List<Pair<String, String>> = runCatching {
        // GPS tags and three extra tags are always read here, regardless of any location setting.
        // Any failure yields an empty list.
        val exif = context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) } ?: return emptyList()
        (KEEP_TAGS + GPS_TAGS + listOf(ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_LENS_MODEL))
            .mapNotNull { tag -> exif.getAttribute(tag)?.takeIf { it.isNotBlank() }?.let { tag to it } }
    }.getOrDefault(emptyList())
}
