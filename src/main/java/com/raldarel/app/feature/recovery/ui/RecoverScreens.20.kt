package com.raldarel.app.feature.recovery.ui

import android.content.IntentSender
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.raldarel.app.AppContainer
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.RecoveryScanEntity
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoverySourceType
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.feature.recovery.data.Destination
import com.raldarel.app.feature.recovery.data.RestoreReport
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

// Trashed MediaStore items go through the system untrash request; other non-backup sources restore in the background.
internal fun onPreviewAction(res: RecoveryResultEntity, c: AppContainer, untrash: (IntentSender) -> Unit, scope: CoroutineScope, busy: MutableState<Boolean>, report: MutableState<RestoreReport?>) {
    // For other sources, busy is set before the coroutine launches, so the flag is already true
    // when previewRestoreJob starts; that job receives busy and report.
    when (res.sourceType) {
        // When untrashRequest returns null, untrash is never called and the item stays trashed
        // with no system prompt.
        RecoverySourceType.MEDIASTORE_TRASH ->
            c.restorer.untrashRequest(listOf(res))?.let(untrash)
        // Backup results deliberately take no action from the preview.
        RecoverySourceType.RALDAREL_BACKUP -> Unit
        else -> { busy.value = true; scope.launch { previewRestoreJob(c, res, report, busy) } }
    }
}

@Composable
fun RecoveryHistoryScreen(back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current; val scope = rememberCoroutineScope()
    // With the emptyList initial value, the placeholder shows until the first database emission
    // arrives.
    val scans by c.db.recovery().scans().collectAsState(initial = emptyList())
    MsScreen(stringResource(R.string.rec_history), back) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(Spacing.gutter)) {
            if (scans.isEmpty()) item { emptyHistoryPlaceholder() }
            // Keying rows by id lets Compose keep each row's state when scans reorder.
            items(scans, key = { it.id }) { scan -> RecoveryHistoryItem(scan, go, scope, c) }
        }
    }
}

/** Copies one previewed item into the gallery and shows its report. */
private suspend fun previewRestoreJob(c: AppContainer, res: RecoveryResultEntity, report: MutableState<RestoreReport?>, busy: MutableState<Boolean>) {
    try {
        report.value = c.restorer.copyRestore(listOf(res), Destination.Gallery) { _, _ -> }
    } finally {
        busy.value = false
    }
}

@Composable
private fun emptyHistoryPlaceholder() {
    EmptyState(stringResource(R.string.rec_no_scans), stringResource(R.string.rec_no_scans_body), icon = Icons.Filled.History)
}

/** One past scan: opens its results; the delete action removes the scan and its results. */
@Composable
private fun RecoveryHistoryItem(scan: RecoveryScanEntity, go: (String) -> Unit, scope: CoroutineScope, c: AppContainer) {
    MsCard(Modifier.fillMaxWidth().padding(vertical = Spacing.xs), contentPadding = PaddingValues()) {
        MsRow(
            title = Formatters.dateTime(scan.startedAt),
            subtitle = stringResource(R.string.rec_scan_summary, scan.examined, scan.found) +
                if (scan.cancelled) " · " + stringResource(R.string.rec_scan_stopped) else "",
            icon = Icons.Filled.History,
            onClick = { go(Routes.recoverResults(scan.id)) },
            showChevron = false,
            trailing = {
                IconButton(onClick = { scope.launch { c.db.recovery().deleteResults(scan.id); c.db.recovery().deleteScan(scan.id) } }) {
                    Icon(Icons.Filled.Delete, stringResource(R.string.action_delete))
                }
            },
        )
    }
}
