package com.raldarel.app.feature.recovery.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raldarel.app.AppContainer
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.designsystem.ConfirmDialog
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.MsTextField
import com.raldarel.app.core.designsystem.MsTopBar
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.feature.recovery.data.Destination
import com.raldarel.app.feature.recovery.data.RecoveryRestorer
import com.raldarel.app.feature.recovery.data.RestoreReport
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Composable
fun RecoveryResultsScreen(onBack: () -> Unit) {
    val c = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // The latest scan and its results.
    val scanState by remember { c.db.recovery().scans().map { it.firstOrNull() } }
        .collectAsStateWithLifecycle(initialValue = null)
    val results by remember(scanState?.id) { scanState?.let { c.db.recovery().results(it.id) } ?: flowOf(emptyList()) }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Rows the user removed from this list.
    var removed by remember { mutableStateOf(setOf<Long>()) }

    // Видимые элементы: всё, кроме удалённых из раздела.
    val all = remember(results, removed) { results.filter { it.id !in removed } }
    var filter by remember { mutableStateOf(EvFilter.ALL) }
    var sort by remember { mutableStateOf(RSort.DATE) }
    var grid by remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(setOf<Long>()) }
    var showDeleteSheet by remember { mutableStateOf(false) }
    var choosingDest by remember { mutableStateOf(false) }
    var restoreProgress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var restoreReport by remember { mutableStateOf<RestoreReport?>(null) }

    // Сколько файлов возвращено из корзины и какие файлы ждут возврата.
    var untrashCount by remember { mutableIntStateOf(0) }
    var pendingUntrash by remember { mutableStateOf<List<RecoveryResultEntity>>(emptyList()) }

    // Возврат из корзины запускается, только если пользователь подтвердил системный запрос.
    val untrash = remember {
        { ok: Boolean ->
            if (ok) {
                scope.launch {
                    // Only the rows that really left the trash are marked restored.
                    val restored = c.restorer.markUntrashed(pendingUntrash)
                    untrashCount = restored.size
                    restoreReport = untrashReport(pendingUntrash, restored)
                }
            }
        }
    }

    // Результат системного запроса на возврат из корзины.
    val trashLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        untrash(res.resultCode == android.app.Activity.RESULT_OK)
    }

    val docLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // Selected ids are matched against the visible list, so entries with DELETED status
            // are not restored.
            val items = all.filter { it.id in selected }
            startRestore(c, scope, items, Destination.Folder(uri),
                onProgress = { restoreProgress = it },
                onDone = { restoreReport = it; selected = emptySet() })
        }
    }

    val filtered = remember(all, filter, sort, query) {
        recoveryResultsScreenFilterSort(all, filter, sort, query)
    }
    val selectMode = selected.isNotEmpty()
    // An empty filtered list never counts as all selected, so the toggle then adds instead of
    // removing.
    val allSelected = filtered.isNotEmpty() && filtered.all { it.id in selected }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            RecoveryResultsTopBar(
                selectMode = selectMode,
                selectedCount = selected.size,
                searching = searching,
                query = query,
                grid = grid,
                sortMenu = sortMenu,
                sort = sort,
                onBack = { if (selectMode) selected = emptySet() else onBack() },
                onSearchToggle = { searching = !searching; if (!searching) query = "" },
                onQueryChange = { query = it },
                onSortMenu = { sortMenu = it },
                onSort = { sort = it },
                onGrid = { grid = !grid },
            )

            // Counts come from the unfiltered list, so chip numbers do not change with the chosen
            // filter or the query.
            val counts = remember(all) { recoveryResultsScreenCounts(all) }
            FilterChips(
                items = EvFilter.entries.map { it to recChip(it) + " · ${counts[it] ?: 0}" },
                selected = filter,
                onSelect = { filter = it },
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 10.dp),
            )
            ResultsList(c, filtered, grid, selectMode, allSelected, selected,
                onToggle = { id -> selected = if (id in selected) selected - id else selected + id },
                onAll = { selected = selected + results.map { it.id } },
                onSelectAll = { if (allSelected) selected = selected - filtered.map { it.id } else selected = selected + filtered.map { it.id } },
                modifier = Modifier.weight(1f),
            )
        }

        if (selectMode) {
            SelectionBar(
                pluralStringResource(R.plurals.items_selected, selected.size, selected.size), Icons.Rounded.Restore, stringResource(R.string.action_restore),
                stringResource(R.string.action_delete),
                onDelete = { showDeleteSheet = true },
                onPrimary = { choosingDest = true },
                modifier = Modifier.align(Alignment.BottomCenter).imePadding(),
            )
        }

        if (showDeleteSheet) {
            // The selection is captured so that confirming marks exactly the ids shown in the
            // count.
            val ids = selected
            Box(Modifier.fillMaxSize().clickable(enabled = false) {}) {
                DeleteFilesSheet(recoverIds = ids, count = ids.size,
                    onConfirm = {
                        removed = removed + ids
                        selected = emptySet(); showDeleteSheet = false
                    },
                    onCancel = { showDeleteSheet = false })
            }
        }

        // Выбор папки восстановления.
        if (choosingDest) {
            RestoreToSheet(
                photosEnabled = false,
                onPickFolder = { docLauncher.launch(null) },
                onToPhotos = {},
                onCancel = { choosingDest = false },
            )
        }

        restoreProgress?.let { (done, total) ->
            val ids = selected
            val items = results.filter { it.id in ids }
            // Shown only while a selection exists and no report has arrived; items come from all
            // results, not just the visible ones.
            if (ids.isNotEmpty() && restoreReport == null) {
                GoingThroughScreen(
                    files = items,
                    restorer = c.restorer,
                    finished = done,
                    total = total,
                    onPause = {},
                    onClose = {
                        // Закрытие: снимаем прогресс и выходим из выбора.
                        restoreProgress = null
                        selected = emptySet()
                    },
                )
            }
        }

        val report = restoreReport
        // The dialog needs both a report and a progress pair, and its total comes from the
        // progress pair rather than the report.
        val total = restoreProgress?.second
        if (report != null && total != null) {
            // Clearing both values removes the dialog and the progress screen together.
            RestoredDialog(report.restored, total, stringResource(if (report.failed == 0) R.string.rec2_report_title else R.string.rec_err_source),
                onClose = { restoreProgress = null; restoreReport = null })
        }

    }
}

@Composable
private fun FilterChips(
    items: List<Pair<EvFilter, String>>,
    selected: EvFilter,
    onSelect: (EvFilter) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items) { (f, label) -> FilterChip(selected = f == selected, onClick = { onSelect(f) }, label = { Text(label) }) }
    }
}

@Composable
private fun RecoveryResultsTopBar(
    selectMode: Boolean, selectedCount: Int, searching: Boolean, query: String, grid: Boolean, sortMenu: Boolean, sort: RSort,
    onBack: () -> Unit, onSearchToggle: () -> Unit, onQueryChange: (String) -> Unit, onSortMenu: (Boolean) -> Unit,
    onSort: (RSort) -> Unit, onGrid: () -> Unit,
) {
    val title = if (selectMode) pluralStringResource(R.plurals.items_selected, selectedCount, selectedCount) else stringResource(R.string.rec_results)
    MsTopBar(title, onBack) {
        IconButton(onClick = onSearchToggle) { Icon(Icons.Filled.Search, stringResource(R.string.action_search)) }
        IconButton(onClick = onGrid) {
            Icon(if (grid) Icons.AutoMirrored.Filled.ViewList else Icons.Filled.GridView, stringResource(if (grid) R.string.view_list else R.string.view_grid))
        }
        Box {
            IconButton(onClick = { onSortMenu(true) }) { Icon(Icons.AutoMirrored.Filled.Sort, stringResource(R.string.action_sort)) }
            DropdownMenu(expanded = sortMenu, onDismissRequest = { onSortMenu(false) }) {
                RSort.entries.forEach { s ->
                    val label = stringResource(when (s) { RSort.DATE -> R.string.sort_newest; RSort.SIZE -> R.string.sort_size; RSort.NAME -> R.string.sort_name })
                    DropdownMenuItem(text = { Text(if (s == sort) "✓ $label" else label) }, onClick = { onSort(s); onSortMenu(false) })
                }
            }
        }
    }
    if (searching) MsTextField(query, onQueryChange, Modifier.padding(horizontal = Spacing.gutter), label = stringResource(R.string.action_search))
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ResultsList(
    c: AppContainer, items: List<RecoveryResultEntity>, grid: Boolean, selectMode: Boolean, allSelected: Boolean, selected: Set<Long>,
    onToggle: (Long) -> Unit, onAll: () -> Unit, onSelectAll: () -> Unit, modifier: Modifier = Modifier,
) {
    LazyVerticalGrid(
        if (grid) GridCells.Adaptive(108.dp) else GridCells.Fixed(1), modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = Spacing.gutter, vertical = Spacing.s),
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            TextButton(onClick = if (selectMode) onSelectAll else onAll) {
                Text(stringResource(if (allSelected) R.string.action_deselect_all else R.string.action_select_all))
            }
        }
        items(items, key = { it.id }) { r ->
            val mod = Modifier.combinedClickable(onClick = { onToggle(r.id) }, onLongClick = { onToggle(r.id) })
            if (grid) ResultTile(r, r.id in selected, mod) else ResultRow(r, r.id in selected, mod)
        }
    }
}

@Composable
private fun SelectionBar(
    text: String, icon: ImageVector, primaryLabel: String, deleteLabel: String,
    onDelete: () -> Unit, onPrimary: () -> Unit, modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth().background(Ms.colors.backgroundElevated).padding(Spacing.m),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.s),
    ) {
        Text(text, Modifier.weight(1f))
        MsSecondaryButton(deleteLabel, onDelete, isDestructive = true)
        MsPrimaryButton(primaryLabel, onPrimary, icon = icon)
    }
}

@Composable
private fun DeleteFilesSheet(recoverIds: Set<Long>, count: Int, onConfirm: () -> Unit, onCancel: () -> Unit) {
    ConfirmDialog(
        title = pluralStringResource(R.plurals.items_selected, count, count),
        body = stringResource(R.string.action_remove) + " (${recoverIds.size})",
        confirmLabel = stringResource(R.string.action_remove),
        onConfirm = onConfirm,
        onDismiss = onCancel,
        destructive = true,
    )
}

@Composable
private fun RestoreToSheet(photosEnabled: Boolean, onPickFolder: () -> Unit, onToPhotos: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.rec_destination)) },
        text = { Text(stringResource(R.string.rec_destination_body)) },
        confirmButton = { TextButton(onClick = onPickFolder) { Text(stringResource(R.string.rec_src_folder)) } },
        dismissButton = { TextButton(onClick = onToPhotos, enabled = photosEnabled) { Text(stringResource(R.string.rec_dest_gallery)) } },
    )
}

@Composable
private fun GoingThroughScreen(
    files: List<RecoveryResultEntity>, restorer: RecoveryRestorer, finished: Int, total: Int,
    onPause: () -> Unit, onClose: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(R.string.rec_restoring)) },
        text = {
            Column {
                Text(stringResource(R.string.rec_restoring_progress, finished, total) + " · " + files.getOrNull(finished)?.displayName.orEmpty())
                MsProgressBar(if (total > 0) finished.toFloat() / total else null, Modifier.padding(top = 8.dp))
            }
        },
        confirmButton = { TextButton(onClick = { restorer.cancelCopy(); onClose() }) { Text(stringResource(R.string.action_cancel)) } },
        dismissButton = { TextButton(onClick = onPause) { Text(stringResource(R.string.action_close)) } },
    )
}

@Composable
private fun RestoredDialog(restored: Int, total: Int, text: String, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(text) },
        text = { Text(stringResource(R.string.rec_restoring_progress, restored, total)) },
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_done)) } },
    )
}
