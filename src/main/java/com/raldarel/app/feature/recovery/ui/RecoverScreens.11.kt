package com.raldarel.app.feature.recovery.ui

import android.content.IntentSender
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoveryScanEntity
import com.raldarel.app.core.database.RecoverySourceType
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.navigation.Routes

@Composable
internal fun RowScope.BottomBarActions(all: List<RecoveryResultEntity>, go: (String) -> Unit, c: AppContainer, untrash: (IntentSender) -> Unit, selected: MutableState<Set<Long>>, pendingUntrash: MutableState<List<RecoveryResultEntity>>, chooseDest: MutableState<Boolean>) {
    // The count is given twice: once to pick the plural form, once as the format argument.
    Text(pluralStringResource(R.plurals.items_selected, selected.value.size, selected.value.size), Modifier.padding(start = 16.dp).weight(1f))
    TextButton({ selected.value = emptySet() }) { Text(stringResource(R.string.action_deselect_all), maxLines = 1) }
    MsPrimaryButton(stringResource(R.string.action_restore), {
        val chosen = all.filter { it.id in selected.value }
        // One encrypted-backup item sends the whole selection to the vault restore screen, so no
        // other item is restored here and the selection is kept.
        val needsVaultPassword = chosen.any { it.evidence == RecoveryEvidence.ENCRYPTED_BACKUP }
        if (needsVaultPassword) go("vault/restore") else {
            val mediaStoreTrash = chosen.filter { it.sourceType == RecoverySourceType.MEDIASTORE_TRASH }
            if (mediaStoreTrash.isNotEmpty()) {
                val sender = c.restorer.untrashRequest(mediaStoreTrash)
                if (sender != null) {
                    // Recorded before the untrash request starts; when no sender is returned,
                    // nothing is recorded and those trash items are skipped.
                    pendingUntrash.value = mediaStoreTrash
                    untrash(sender)
                }
            }
            // Items outside MediaStore trash need a destination; with 5 chosen and 2 in trash, 3
            // remain and the picker opens. If all were trash, the selection is cleared at once.
            val recovered = chosen.size - mediaStoreTrash.size
            if (recovered > 0) chooseDest.value = true else selected.value = emptySet()
        }
    }, Modifier.padding(end = 12.dp), icon = Icons.Filled.Restore)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ResultsGridContent(
    scan: State<RecoveryScanEntity?>, all: List<RecoveryResultEntity>,
    query: MutableState<String>, filter: MutableState<EvFilter>,
    results: State<List<RecoveryResultEntity>?>, visible: List<RecoveryResultEntity>,
    go: (String) -> Unit, grid: MutableState<Boolean>,
    untrashCount: MutableIntState, searching: MutableState<Boolean>,
    selected: MutableState<Set<Long>>, pad: PaddingValues,
) {
    // Grid mode fits as many tiles of at least 108dp as the width allows; list mode uses one
    // column.
    val cols = if (grid.value) GridCells.Adaptive(108.dp) else GridCells.Fixed(1)
    LazyVerticalGrid(
        cols, Modifier.padding(pad).fillMaxSize(),
        contentPadding = PaddingValues(start = Spacing.gutter, end = Spacing.gutter, bottom = Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Full-width header row above the result tiles.
        item(span = { GridItemSpan(maxLineSpan) }) {
            RecoveryResultsContent(all, query, filter, scan, untrashCount, searching)
        }
        // A null result list means nothing has loaded yet, so the empty message shows only after
        // loading.
        if (results.value != null && visible.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    stringResource(R.string.vault_empty_search),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = Spacing.gutter, vertical = Spacing.l),
                )
            }
        }
        // Keys keep tile state stable when filtering changes; ids must be unique in the visible
        // list, since the grid rejects duplicate keys.
        items(
            items = visible, key = { it.id },
            itemContent = { r ->
                // A long press toggles the selection; a tap opens the preview, or toggles while
                // something is selected.
                val toggle = { selected.value = if (r.id in selected.value) selected.value - r.id else selected.value + r.id }
                val mod = Modifier.combinedClickable(
                    onClick = { if (selected.value.isEmpty()) go(Routes.recoverPreview(r.id)) else toggle() },
                    onLongClick = toggle,
                )
                if (grid.value) ResultTile(r, r.id in selected.value, mod) else ResultRow(r, r.id in selected.value, mod)
            },
        )
    }
}
