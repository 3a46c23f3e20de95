package com.raldarel.app.feature.tools.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.raldarel.app.core.media.tools.PhotoFormat
import com.raldarel.app.core.media.tools.PhotoJob
import com.raldarel.app.core.media.tools.PhotoTools
import java.io.File

/**
 * Render [firstUri] with the current settings into a new output file and store that file together
 * with its encoded size in [previewBytes]. Uses the same [PhotoTools.process] pipeline as the final
 * compression. On failure [previewBytes] is left unchanged; [previewing] is cleared either way.
 */
internal suspend fun photoPreviewJob(
    ctx: Context,
    format: MutableState<PhotoFormat>,
    encParams: (Uri, File) -> PhotoJob,
    firstUri: Uri,
    previewBytes: MutableState<Pair<File, Long>?>,
    previewing: MutableState<Boolean>,
) {
    val out = outFile(ctx, format.value.ext)
    val result = runCatching {
        val job = encParams(firstUri, out)
        PhotoTools.process(ctx, job)
    }
    // Only a successful encode replaces the preview, so a failed attempt keeps the previous file
    // and size.
    result.onSuccess { processed ->
        previewBytes.value = out to processed.outBytes
    }
    // Runs after success or failure alike, so the previewing flag always ends false.
    previewing.value = false
}
