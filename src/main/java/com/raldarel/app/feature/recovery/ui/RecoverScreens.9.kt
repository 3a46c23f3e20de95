package com.raldarel.app.feature.recovery.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.feature.recovery.data.Destination
import com.raldarel.app.feature.recovery.data.RestoreReport
import kotlinx.coroutines.launch

@Composable
fun RecoveryResultsScreen(onBack: () -> Unit) {
    val c = container()
    val scope = rememberCoroutineScope()
    val results by c.recoveryRepository.results
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val scanState by c.recoveryRepository.currentScan
        .collectAsStateWithLifecycle(initialValue = null)

    // Видимые элементы: всё, кроме удалённых из раздела.
    val all = remember(results) { results.filter { it.status != ResultStatus.DELETED } }
    var filter by remember { mutableStateOf(EvFilter.ALL) }
    var sort by remember { mutableStateOf(RSort.NEWEST) }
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
                    // Only entries whose destination URI ends in a numeric segment are kept; a URI
                    // ending in "/42" gives id 42, and entries with no URI or a non-numeric end
                    // are dropped.
                    val ids = pendingUntrash.mapNotNull { it.destinationUri?.toUri()?.lastPathSegment?.toLongOrNull() }
                    // With no usable ids the repository is not called and no report is set.
                    if (ids.isEmpty()) return@launch
                    untrashCount = c.recoveryRepository.untrash(ids)
                    // total counts every pending entry, including those dropped above, so restored
                    // can be lower than total.
                    restoreReport = RestoreReport(restored = untrashCount, total = pendingUntrash.size, succeeded = true)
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
                items = listOf(
                    EvFilter.ALL to stringResource(R.string.r_all) + " · ${counts[EvFilter.ALL] ?: 0}",
                    EvFilter.PHOTO to stringResource(R.string.r_photos) + " · ${counts[EvFilter.PHOTO] ?: 0}",
                    EvFilter.VIDEO to stringResource(R.string.r_videos) + " · ${counts[EvFilter.VIDEO] ?: 0}",
                    EvFilter.APK to ".apk · ${counts[EvFilter.APK] ?: 0}",
                ),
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
                stringResource(R.string.r_selected, selected.size), Icons.Rounded.Restore, stringResource(R.string.r_restore),
                stringResource(R.string.r_delete),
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
                        c.recoveryRepository.markScanDeleted(ids)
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
                    repository = c.recoveryRepository,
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
            RestoredDialog(report.restored, total, stringResource(if (report.succeeded) R.string.r_restored_ok else R.string.r_restored_fail),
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
) {}
