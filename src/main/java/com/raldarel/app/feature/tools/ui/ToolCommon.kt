package com.raldarel.app.feature.tools.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.media.MediaProbe
import com.raldarel.app.core.work.JobContext
import com.raldarel.app.core.work.Notifications
import com.raldarel.app.core.work.ToolJobManager
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first

/** A fresh file in the cache's tool-output folder (cleared from Settings) for one tool result. */
internal fun outFile(context: Context, ext: String): File =
    File(File(context.cacheDir, "tool-output").apply { mkdirs() }, "${UUID.randomUUID()}.$ext")

/** The input's display name without its extension, used to name the result. */
internal fun baseName(context: Context, uri: Uri): String =
    MediaProbe.displayName(context.contentResolver, uri)?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
        ?: "RaldaRel_${System.currentTimeMillis()}"

/**
 * Saves [out] to shared storage under RaldaRel/[sub] as [fileName], removes the cache copy and
 * records the operation in the history.
 */
internal suspend fun publish(
    c: AppContainer,
    out: File,
    fileName: String,
    mime: String,
    sub: String,
    type: OperationType,
    inBytes: Long,
): ToolJobManager.Outcome {
    val bytes = out.length()
    val uri = try {
        c.media.saveNew(fileName, mime, sub) { os -> out.inputStream().use { it.copyTo(os) } }
    } finally {
        out.delete()
    }
    c.db.operations().insert(
        OperationEntity(
            type = type, title = fileName, successCount = 1, bytes = bytes,
            outputUri = uri.toString(), timestamp = System.currentTimeMillis(),
        ),
    )
    return ToolJobManager.Outcome(uri.toString(), bytes, inBytes)
}

/**
 * Enqueues [block] on the container's job queue under [title]; when tool notifications are on, the
 * end of the job (done or failed, not cancelled) is posted as a result notification opening Tools.
 * Jobs run one at a time, so the ads' busy flag is set for exactly the running one.
 */
internal fun enqueueTool(
    c: AppContainer,
    title: String,
    tool: String,
    block: suspend (JobContext) -> ToolJobManager.Outcome,
): String = c.jobs.enqueue(title, tool) { jc ->
    val ctx = c.appContext
    suspend fun notify(status: Int) {
        if (c.settings.settings.first().toolNotifications) {
            Notifications.result(ctx, 0x3000 + (jc.id.hashCode() and 0xFFF), title, ctx.getString(status), "tools")
        }
    }
    // Holds interstitials back while a tool job is working.
    c.ads.busyProcessing = true
    val outcome = try {
        block(jc)
    } catch (e: Exception) {
        if (e !is CancellationException) notify(R.string.status_failed)
        throw e
    } finally {
        c.ads.busyProcessing = false
    }
    notify(R.string.dl_status_done)
    outcome
}

/** Duration in ms and whether an audio track is present, read from the media's metadata. */
internal fun probeMedia(context: Context, uri: Uri): Pair<Long, Boolean> {
    val r = MediaMetadataRetriever()
    return try {
        r.setDataSource(context, uri)
        val duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        duration to (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes")
    } catch (e: Exception) {
        0L to false
    } finally {
        runCatching { r.release() }
    }
}

/** Card that opens the system picker for the tool's input. */
@Composable
internal fun PickCard(label: String, onClick: () -> Unit) {
    MsCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues()) {
        MsRow(label, icon = Icons.Outlined.FolderOpen, onClick = onClick)
    }
}
