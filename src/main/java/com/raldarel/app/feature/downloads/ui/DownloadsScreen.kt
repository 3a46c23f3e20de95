package com.raldarel.app.feature.downloads.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus

// Status checks for a download entry and the choice of an icon from a MIME type.

fun DownloadEntity.isActive(): Boolean =
    status == DownloadStatus.RUNNING || status == DownloadStatus.WAITING_NETWORK

/**
 * A paused entry counts as queued, not active.
 */
fun DownloadEntity.isQueued(): Boolean =
    status == DownloadStatus.QUEUED || status == DownloadStatus.PAUSED

/**
 * A cancelled entry counts as failed.
 */
fun DownloadEntity.isFailed(): Boolean =
    status == DownloadStatus.FAILED || status == DownloadStatus.CANCELLED

@Composable
fun mimeIcon(mime: String?): ImageVector = when {
    // An unknown MIME type gets the same generic icon as everything unmatched.
    mime == null -> Icons.Filled.InsertDriveFile
    mime.startsWith("image/") -> Icons.Filled.Image
    mime.startsWith("video/") -> Icons.Filled.Movie
    mime.startsWith("audio/") -> Icons.Filled.AudioFile
    mime == "application/pdf" -> Icons.Filled.Article
    // Substring match, so application/zip, application/x-zip-compressed and application/gzip all
    // get the folder icon; it runs after the prefix checks, so an image/ or video/ type never
    // reaches it.
    mime.contains("zip") -> Icons.Filled.Folder
    else -> Icons.Filled.InsertDriveFile
}
