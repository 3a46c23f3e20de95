package com.raldarel.app.feature.downloads.ui

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.designsystem.ActionSheet
import com.raldarel.app.core.designsystem.SheetAction

// Bottom sheet with the actions available for a completed download; dismisses itself when the file has no destination.
@Composable
private fun CompletedActionSheet(entity: DownloadEntity, go: (String) -> Unit, onDismiss: () -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    // A null destination shows no sheet: onDismiss runs and the function returns before
    // ActionSheet is reached.
    val uri = entity.destinationUri?.let { Uri.parse(it) } ?: run { onDismiss(); return }
    val mime = entity.mimeType ?: "*/*"
    val isMedia = mime.startsWith("image/") || mime.startsWith("video/")
    val actions = buildList {
        add(SheetAction(Icons.Filled.PlayArrow, stringResource(R.string.action_open)) { playAction(isMedia, go, uri, mime, ctx) })
        add(SheetAction(Icons.Filled.Share, stringResource(R.string.action_share)) { shareAction(ctx, uri, mime) })
        add(SheetAction(Icons.Filled.DriveFileRenameOutline, stringResource(R.string.action_rename)) { renameAction(go, entity) })
        // Video and image are exclusive branches, so at most one compress/convert pair is added.
        if (mime.startsWith("video/")) {
            add(SheetAction(Icons.Filled.Compress, stringResource(R.string.action_compress)) { compressVideoAction(go, uri) })
            add(SheetAction(Icons.Filled.SwapHoriz, stringResource(R.string.action_convert)) { convertVideoAction(go, uri) })
        } else if (mime.startsWith("image/")) {
            add(SheetAction(Icons.Filled.Compress, stringResource(R.string.action_compress)) { compressImageAction(go, uri) })
            add(SheetAction(Icons.Filled.SwapHoriz, stringResource(R.string.action_convert)) { convertImageAction(go, uri) })
        }
        // The inbox is set to this single URI before navigating, so "vault" finds it already in
        // place.
        if (isMedia) add(SheetAction(Icons.Filled.Lock, stringResource(R.string.action_move_to_vault)) { c.vaultInbox.value = listOf(uri); go("vault") })
        add(SheetAction(Icons.Filled.Info, stringResource(R.string.action_details)) { detailsAction(go, entity) })
        // Added last and flagged destructive, so delete always ends the list.
        add(SheetAction(Icons.Filled.Delete, stringResource(R.string.action_delete), destructive = true) { deleteAction(go, entity) })
    }
    ActionSheet(title = entity.fileName, subtitle = progressText(entity), actions = actions, onDismiss = onDismiss)
}
