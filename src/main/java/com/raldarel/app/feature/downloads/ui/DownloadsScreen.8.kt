package com.raldarel.app.feature.downloads.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus

@Composable
fun progressText(e: DownloadEntity): String {
    val parts = mutableListOf<String>()
    if (e.status == DownloadStatus.COMPLETED) {
        // A completed entry shows the larger count, since the total may be unknown (0) or lag the
        // downloaded bytes.
        parts += Formatters.bytes(e.totalBytes.coerceAtLeast(e.downloadedBytes))
    } else {
        parts += if (e.totalBytes > 0) {
            stringResource(
                R.string.dl_progress_of,
                Formatters.bytes(e.downloadedBytes),
                Formatters.bytes(e.totalBytes),
            )
        } else {
            Formatters.bytes(e.downloadedBytes)
        }
        // Requiring a positive speed also keeps the remaining-time division below from dividing by
        // zero.
        if (e.status == DownloadStatus.RUNNING && e.bytesPerSecond > 0) {
            parts += Formatters.speed(e.bytesPerSecond)
            // For example, 5,000,000 bytes left at 1,000,000 B/s gives 5000 ms.
            if (e.totalBytes > 0) {
                // Remaining time in milliseconds.
                val remaining = (e.totalBytes - e.downloadedBytes) * 1000L / e.bytesPerSecond
                parts += stringResource(R.string.dl_eta, Formatters.duration(remaining))
            }
        }
    }
    return parts.joinToString(" · ")
}
