package com.raldarel.app.feature.recovery.ui

import android.content.IntentSender
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoverySourceType
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.feature.recovery.data.RestoreReport
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

// Trashed MediaStore items go through the system untrash request; other non-backup sources restore in the background.
private fun onPreviewAction(res: RecoveryResultEntity, c: AppContainer, untrash: (IntentSender) -> Unit, scope: CoroutineScope, busy: MutableState<Boolean>, report: MutableState<RestoreReport?>) {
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
