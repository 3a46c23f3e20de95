/*
 * Encodes each photo URI in turn into a fresh output file, publishes it, and folds the input and
 * output sizes into one outcome. Cancellation is checked before each photo, and progress is
 * reported after each one.
 */
package com.raldarel.app.feature.tools.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.media.tools.PhotoFormat
import com.raldarel.app.core.media.tools.PhotoJob
import com.raldarel.app.core.media.tools.PhotoTools
import com.raldarel.app.core.work.JobContext
import com.raldarel.app.core.work.ToolJobManager
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Compress / convert photos in [uris]: one [PhotoTools] encode + [publish] per photo, cooperatively
 * cancellable between photos, reporting per-photo progress. Returns the aggregated
 * [ToolJobManager.Outcome] (the single photo's URI, or null for a batch).
 */
internal suspend fun photoBatchJob(
    jc: JobContext,
    uris: List<Uri>,
    context: Context,
    encParams: (Uri, File) -> PhotoJob,
    container: AppContainer,
    convert: Boolean,
    format: MutableState<PhotoFormat>,
): ToolJobManager.Outcome {
    var totalIn = 0L
    var totalOut = 0L
    var lastUri: String? = null
    uris.forEachIndexed { i, uri ->
        coroutineContext.ensureActive() // cooperative cancel between photos
        // format.value is read again for every photo, so a format change during the batch applies
        // to the photos still left.
        val out = outFile(context, format.value.ext)
        val job = encParams(uri, out)
        val result = PhotoTools.process(context, job)
        totalIn += result.inBytes
        val fileName = baseName(context, uri) + "." + format.value.ext
        val mime = format.value.mime
        val sub = if (convert) "Converted" else "Compressed"
        val published = publish(
            container, out, fileName, mime, sub,
            OperationType.PHOTO_COMPRESS, result.inBytes,
        )
        // Output size comes from the published result, while input size comes from the encoder.
        totalOut += published.resultBytes
        lastUri = published.resultUri
        // The float division keeps fractions: with 4 photos, finishing the second reports 2/4 =
        // 0.5.
        jc.progress((i + 1) / uris.size.toFloat())
    }
    // An empty list yields null, 0 and 0 with no progress reported.
    return ToolJobManager.Outcome(lastUri.takeIf { uris.size == 1 }, totalOut, totalIn)
}
