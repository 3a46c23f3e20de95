package com.raldarel.app.feature.downloads.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raldarel.app.AppContainer
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.designsystem.IconBadge
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.Skeleton
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.core.ui.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun DownloadsSkeleton() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Four placeholder cards that mirror a DownloadRow's layout: a 40dp badge next to a title
        // line and a shorter status line.
        repeat(4) {
            MsCard(onClick = null, modifier = Modifier.fillMaxWidth()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Skeleton(Modifier.size(40.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Skeleton(Modifier.fillMaxWidth(0.6f).height(14.dp))
                        Skeleton(Modifier.fillMaxWidth(0.35f).height(12.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun DownloadRow(
    entity: DownloadEntity,
    scope: CoroutineScope,
    container: AppContainer,
    onClick: () -> Unit,
) {
    MsCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                icon = mimeIcon(entity.mimeType),
                color = Ms.colors.lavender,
                size = 40.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    entity.fileName,
                    style = Ms.type.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val (label, color) = statusLabel(entity)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(label, color)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        progressText(entity),
                        style = Ms.type.bodySmall,
                        color = Ms.colors.textSecondary,
                        maxLines = 1,
                    )
                }
            }
            // Pause / Resume / Retry shortcut.
            when {
                // This `when` has no else branch, so completed entries and any other state not
                // listed here get no shortcut button.
                entity.status == DownloadStatus.RUNNING ||
                    entity.status == DownloadStatus.QUEUED ||
                    entity.status == DownloadStatus.WAITING_NETWORK -> {
                    // Keyed on the entity so the click handler is rebuilt when the row's data
                    // changes, rather than keeping a handler that captured an older entity.
                    IconButton(onClick = remember(scope, container, entity) { { pauseDownload(scope, container, entity) } }) {
                        Icon(Icons.Outlined.Pause, contentDescription = "ایست")
                    }
                }
                entity.status == DownloadStatus.PAUSED -> {
                    IconButton(onClick = remember(scope, container, entity) { { resumeDownload(scope, container, entity) } }) {
                        Icon(Icons.Outlined.PlayArrow, contentDescription = "ادامه")
                    }
                }
                entity.isFailed() -> {
                    IconButton(onClick = remember(scope, container, entity) { { retryDownload(scope, container, entity) } }) {
                        Icon(Icons.Outlined.Refresh, contentDescription = "تلاش دوباره")
                    }
                }
            }
        }

        // Failed and completed entries show no progress bar; failed ones may show error text below
        // instead.
        if (entity.status != DownloadStatus.COMPLETED && !entity.isFailed()) {
            Spacer(Modifier.height(8.dp))
            // A known total gives a fraction, e.g. 25 MB of 100 MB gives 0.25. The `totalBytes >
            // 0` check also avoids dividing by zero. An unknown total shows an indeterminate bar
            // (null) while running, and an empty bar in any other state.
            val progress = when {
                entity.totalBytes > 0 -> entity.downloadedBytes.toFloat() / entity.totalBytes.toFloat()
                entity.status == DownloadStatus.RUNNING -> null // indeterminate
                else -> 0f
            }
            MsProgressBar(progress = progress)
        }
        // The pill and the buttons go by isFailed(), but this text needs status exactly FAILED and
        // a non-null errorCode.
        if (entity.status == DownloadStatus.FAILED && entity.errorCode != null) {
            Text(
                entity.errorCode.errorText(),
                style = Ms.type.bodySmall,
                color = Ms.colors.error,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

@Composable
fun statusLabel(entity: DownloadEntity): Pair<String, Color> {
    val tokens = Ms.colors
    // Branches are checked top to bottom, and any status not matched above isFailed() falls
    // through to the cancelled label.
    return when {
        entity.status == DownloadStatus.COMPLETED -> "تکمیل شد" to tokens.success
        entity.status == DownloadStatus.RUNNING -> "در حال دانلود" to tokens.accent
        entity.status == DownloadStatus.QUEUED -> "در صف" to tokens.textSecondary
        entity.status == DownloadStatus.WAITING_NETWORK -> "منتظر شبکه" to tokens.textSecondary
        entity.status == DownloadStatus.PAUSED -> "متوقف" to tokens.textSecondary
        entity.isFailed() -> "خطا" to tokens.error
        else -> "لغو شد" to tokens.textSecondary
    }
}

@Composable
fun progressText(entity: DownloadEntity): String = when {
    entity.status == DownloadStatus.COMPLETED && entity.totalBytes > 0 ->
        entity.downloadedBytes.fileSizeText()
    entity.totalBytes <= 0 -> ""
    else ->
        "${entity.downloadedBytes.fileSizeText()} از ${entity.totalBytes.fileSizeText()}"
}

/**
 * Launched in the caller's scope on the IO dispatcher, so the scheduler call stays off the main
 * thread and stops if that scope is cancelled.
 */
private fun pauseDownload(scope: CoroutineScope, container: AppContainer, entity: DownloadEntity) {
    scope.launch(Dispatchers.IO) { container.downloadWorkScheduler.pause(entity.backendFileId) }
}

/**
 * Resume and retry both call enqueue with the same arguments; nothing here tells the two apart.
 */
private fun resumeDownload(scope: CoroutineScope, container: AppContainer, entity: DownloadEntity) {
    scope.launch(Dispatchers.IO) {
        container.downloadWorkScheduler.enqueue(entity.itemId, entity.backendFileId, entity.fileName)
    }
}

private fun retryDownload(scope: CoroutineScope, container: AppContainer, entity: DownloadEntity) {
    scope.launch(Dispatchers.IO) {
        container.downloadWorkScheduler.enqueue(entity.itemId, entity.backendFileId, entity.fileName)
    }
}
