/*
 * Gathers the facts of one uri off the main thread and shows them in a card, with EXIF below it.
 * readFacts settles the type first, taking the given mime or sniffing the first bytes. It then
 * reads the modified time from the provider row and either dimensions or duration according to
 * that type. Name and size come from MediaProbe. Each fact row is hidden when its value marks it
 * unknown.
 */
package com.raldarel.app.feature.library.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.common.MimeSniffer
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.LoadingIndicator
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.SectionHeader
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.media.MediaProbe
import com.raldarel.app.core.media.tools.PhotoTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unknown values are kept as sentinels: size is -1 when MediaProbe cannot tell, and time, width
 * and duration are zero or less.
 */
private class Facts(
    val name: String?, val mime: String, val size: Long, val modified: Long,
    val width: Int, val height: Int, val durationMs: Long, val exif: List<Pair<String, String>>,
)

/** Name, type, size, date, dimensions, duration and EXIF of one file; an empty [mime] is read from the content. */
@Composable
fun FileDetailsScreen(uri: Uri, mime: String, back: () -> Unit, go: (String) -> Unit) {
    val ctx = LocalContext.current
    /**
     * Keyed on uri and mime, so a new file or type reloads the facts; the blocking reads run on
     * the IO dispatcher.
     */
    val facts by produceState<Facts?>(null, uri, mime) { value = withContext(Dispatchers.IO) { readFacts(ctx, uri, mime) } }
    MsScreen(title = stringResource(R.string.lib_file_details), onBack = back) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = Spacing.gutter).verticalScroll(rememberScrollState())) {
            // Until the facts arrive, the column holds only a loading indicator; returning its
            // Unit ends the lambda early.
            val f = facts ?: return@Column LoadingIndicator()
            MsCard {
                KeyValueRow(stringResource(R.string.dl_file_name), f.name ?: uri.lastPathSegment.orEmpty())
                KeyValueRow(stringResource(R.string.meta_type), f.mime.ifEmpty { "—" })
                // A zero-byte file still shows its size; only the -1 for unknown hides the row.
                if (f.size >= 0) KeyValueRow(stringResource(R.string.meta_size), Formatters.bytes(f.size))
                if (f.modified > 0) KeyValueRow(stringResource(R.string.meta_modified), Formatters.dateTime(f.modified))
                if (f.width > 0) KeyValueRow(stringResource(R.string.meta_dimensions), "${f.width} × ${f.height}")
                if (f.durationMs > 0) KeyValueRow(stringResource(R.string.meta_duration), Formatters.duration(f.durationMs))
            }
            if (f.exif.isNotEmpty()) {
                SectionHeader(stringResource(R.string.lib_exif))
                // Any tag whose name starts with "GPS" raises the location warning above the EXIF
                // card.
                if (f.exif.any { it.first.startsWith("GPS") }) {
                    InfoBanner(stringResource(R.string.lib_has_location), Modifier.padding(bottom = Spacing.s), BannerKind.WARNING)
                }
                MsCard { f.exif.forEach { (tag, value) -> KeyValueRow(tag, value) } }
            }
        }
    }
}

private fun readFacts(ctx: Context, uri: Uri, given: String): Facts {
    val r = ctx.contentResolver
    // With no mime given, the sniffed type is used first, then the resolver's type, then an empty
    // string.
    val mime = given.ifEmpty {
        val head = ByteArray(64)
        // A single read may fill fewer than 64 bytes, so the count read is passed along with the
        // buffer. A failed open or read gives -1 and skips sniffing.
        val n = runCatching { r.openInputStream(uri)?.use { it.read(head) } }.getOrNull() ?: -1
        (if (n > 0) MimeSniffer.sniff(head, n)?.mime else null) ?: r.getType(uri).orEmpty()
    }
    // Documents report milliseconds, MediaStore rows seconds.
    val modified = runCatching {
        // A null projection returns all columns, so either timestamp column may be present; a
        // failed query or a null cursor gives 0.
        r.query(uri, null, null, null, null)?.use { c ->
            val doc = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
            val media = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
            when {
                !c.moveToFirst() -> 0L
                // The document column is preferred. The MediaStore value is scaled to
                // milliseconds, e.g. 1,000 seconds becomes 1,000,000.
                doc >= 0 && !c.isNull(doc) -> c.getLong(doc)
                media >= 0 && !c.isNull(media) -> c.getLong(media) * 1000
                else -> 0L
            }
        }
    }.getOrNull() ?: 0L
    var w = 0
    var h = 0
    var duration = 0L
    if (mime.startsWith("image/")) {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only decode fills only outWidth and outHeight; if the stream cannot be
        // opened, they are left untouched.
        runCatching { r.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) } }
        w = o.outWidth
        h = o.outHeight
    } else if (mime.startsWith("video/") || mime.startsWith("audio/")) {
        val mmr = MediaMetadataRetriever()
        runCatching {
            mmr.setDataSource(ctx, uri)
            // Missing or non-numeric metadata reads as 0, which hides the matching row; audio
            // therefore shows no dimensions.
            fun key(k: Int) = mmr.extractMetadata(k)?.toLongOrNull() ?: 0L
            w = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            h = key(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            duration = key(MediaMetadataRetriever.METADATA_KEY_DURATION)
        }
        // Called after runCatching, so the retriever is released even when setDataSource throws.
        mmr.release()
    }
    // EXIF is read only for image types; other files get an empty list and no EXIF section.
    return Facts(
        MediaProbe.displayName(r, uri), mime, MediaProbe.size(r, uri), modified, w, h, duration,
        if (mime.startsWith("image/")) PhotoTools.readExif(ctx, uri) else emptyList(),
    )
}
