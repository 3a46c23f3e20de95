package com.raldarel.app.feature.recovery.ui

import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoveryScanEntity
import com.raldarel.app.core.database.RecoverySourceType
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.ui.rememberIntentSenderLauncher
import com.raldarel.app.feature.recovery.data.Destination
import com.raldarel.app.feature.recovery.data.RestoreItemResult
import com.raldarel.app.feature.recovery.data.RestoreReport
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecoveryResultsScreen(scanId: String, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the first emission this is null; the empty state waits for it.
    val resultsState = c.db.recovery().results(scanId).collectAsState(initial = null)
    val results by resultsState
    // This is read once per scanId. Later changes to the scan row do not refresh the header.
    val scan = produceState<RecoveryScanEntity?>(initialValue = null, scanId) { value = c.db.recovery().scan(scanId) }
    val filterState = rememberSaveable { mutableStateOf(EvFilter.ALL) }
    var filter by filterState
    val sortState = rememberSaveable { mutableStateOf(RSort.DATE) }
    var sort by sortState
    val gridState = rememberSaveable { mutableStateOf(true) }
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    // Only filter, sort, grid and query are saveable. Selection, open dialogs and restore progress
    // are lost on recreation.
    val searching = remember { mutableStateOf(false) }
    val sortMenu = remember { mutableStateOf(false) }
    val selectedState = remember { mutableStateOf(setOf<Long>()) }
    var selected by selectedState
    val chooseDestState = remember { mutableStateOf(false) }
    var chooseDest by chooseDestState
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var report by remember { mutableStateOf<RestoreReport?>(null) }
    val untrashCount = remember { mutableIntStateOf(0) }          // trashed items handed to the system restore flow
    val pendingUntrashState = remember { mutableStateOf<List<RecoveryResultEntity>>(emptyList()) }
    val pendingUntrash by pendingUntrashState

    // System untrash consent flow: once the user agrees, check which trashed rows came back.
    val untrash = rememberIntentSenderLauncher { ok ->
        if (ok) scope.launch {
            // pendingUntrash was set just before the consent intent launched. This reads it back,
            // so only the rows handed to the system are checked.
            val recovered = c.restorer.markUntrashed(pendingUntrash)
            // This is set even when nothing came back. A zero count hides the untrash banner.
            untrashCount.intValue = recovered.size
            report = untrashReport(pendingUntrash, recovered)
        }
    }

    val all = results.orEmpty()
    val visible = recoveryResultsScreenFilterSort(all, filter, sort, query)

    // Selected rows to copy; trashed rows go back through the system untrash request instead.
    fun picked() = all.filter { it.id in selected && it.sourceType != RecoverySourceType.MEDIASTORE_TRASH }

    // Restore every selected item in one batch into the folder the user picked.
    val onTreeResult: (Uri?) -> Unit = { tree ->
        if (tree != null) {
            // Refuse the whole-volume root as a destination, in either tree or document form.
            val treeId = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull()
            // getDocumentId throws for a bare tree URI, so runCatching turns that into null and
            // only the tree-id check applies.
            val docId = runCatching { DocumentsContract.getDocumentId(tree) }.getOrNull()
            // A root pick skips the restore entirely: no progress dialog, no report, and the
            // selection is kept for another try.
            if (treeId == "primary:" || docId == "primary:") { report = null } else {
                startRestore(c, scope, picked(), Destination.Folder(tree), { progress = it }, { report = it; selected = emptySet() })
            }
        }
    }
    val tree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree(), onTreeResult)

    MsScreen(
        title = stringResource(R.string.rec_results),
        onBack = back,
        actions = { topBarActions(gridState, searching, sortMenu, sortState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                // The empty check uses all, not visible. A filter or search that matches nothing
                // leaves an empty grid or list instead of this message.
                if (results != null && all.isEmpty()) EmptyState(stringResource(R.string.rec_none_title), stringResource(R.string.rec_empty_scope), icon = Icons.Default.Search)
                else ResultsGridContent(scan, all, queryState, filterState, resultsState, visible, go, gridState, untrashCount, searching, selectedState, PaddingValues())
            }
            recoveryBottomBar(selectedState, all, go, c, untrash, pendingUntrashState, chooseDestState)
        }
    }

    if (chooseDest) {
        AlertDialog(
            onDismissRequest = { chooseDest = false },
            confirmButton = {
                // Restore the selection into the gallery, without picking a folder.
                TextButton(onClick = {
                    chooseDest = false
                    startRestore(c, scope, picked(), Destination.Gallery, { progress = it }, { report = it; selected = emptySet() })
                }) { Text(stringResource(R.string.rec_dest_gallery)) }
            },
            dismissButton = {
                TextButton(onClick = { chooseDest = false; tree.launch(null) }) { Text(stringResource(R.string.rec_src_folder)) }
            },
            title = { Text(stringResource(R.string.rec_destination)) },
            text = { Text(stringResource(R.string.rec_destination_body)) }
        )
    }
    // A zero total gives a null fraction, so the bar shows no fill level and nothing is divided by
    // zero. For example, 3 of 12 gives 0.25.
    progress?.let { (done, total) ->
        // Not dismissable while the restore is running.
        AlertDialog(onDismissRequest = {}, confirmButton = {}, title = { Text(stringResource(R.string.rec_restoring)) },
            text = { Column { Text(stringResource(R.string.rec_restoring_progress, done, total)); Spacer(Modifier.height(8.dp)); MsProgressBar(if (total > 0) done.toFloat() / total else null) } })
    }
    // Finishing clears the report; the vault action hands the restored copy to the vault inbox.
    report?.let { rep ->
        ModalBottomSheet(onDismissRequest = { report = null }, containerColor = Ms.colors.backgroundElevated) {
            RestoreReportSheet(
                rep, restoreDestinationLabel(rep.destination), onDone = { report = null },
                eligibleVaultCopies = rep.results.mapNotNull { it.output },
                onVault = { report = null; c.vaultInbox.value = listOf(it); go(Routes.VAULT) },
            )
        }
    }
}

/** Filter, search and sort of a scan's results, as the results screens list them. */
internal fun recoveryResultsScreenFilterSort(all: List<RecoveryResultEntity>, filter: EvFilter, sort: RSort, query: String): List<RecoveryResultEntity> =
    all.asSequence()
        .filter { r -> filter.matches(r) }
        // Search over display name and source album, case-insensitive.
        .filter { r -> query.isBlank() || r.displayName.contains(query, true) || r.sourceLabel.contains(query, true) }
        .sortedWith(
            when (sort) {
                // sortedWith is stable, so ties on modifiedAt or size keep the order the database
                // emitted.
                RSort.DATE -> compareByDescending { it.modifiedAt }
                RSort.SIZE -> compareByDescending { it.size }
                // lowercase() is locale-invariant, so name order does not change with the device
                // language.
                RSort.NAME -> compareBy { it.displayName.lowercase() }
            }
        ).toList()

/** How many results each filter chip would show. */
internal fun recoveryResultsScreenCounts(all: List<RecoveryResultEntity>): Map<EvFilter, Int> =
    EvFilter.entries.associateWith { f -> all.count { f.matches(it) } }

/** Report of an untrash request: the rows that are back in place count as restored. */
internal fun untrashReport(pending: List<RecoveryResultEntity>, restored: List<RecoveryResultEntity>): RestoreReport =
    RestoreReport(
        pending.map { r ->
            val ok = restored.any { it.id == r.id }
            RestoreItemResult(r.id, r.displayName, ok, if (ok) Uri.parse(r.uri) else null, if (ok) null else "IO")
        },
        null,
    )

/** Where a report's files went, for the report sheet. */
@Composable
internal fun restoreDestinationLabel(dest: Destination?): String {
    val ctx = LocalContext.current
    return when (dest) {
        is Destination.Folder -> remember(dest) { runCatching { DocumentFile.fromTreeUri(ctx, dest.tree)?.name }.getOrNull() }
            ?: stringResource(R.string.rec_src_folder)
        Destination.Gallery -> stringResource(R.string.rec_dest_gallery)
        // A report with no destination is labelled as restored to the original location.
        null -> stringResource(R.string.rec_dest_original)
    }
}

/** Whether a result belongs under this filter chip. */
internal fun EvFilter.matches(r: RecoveryResultEntity): Boolean = when (this) {
    EvFilter.ALL -> r.evidence != RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE   // "all except your originals that are still on your phone"
    EvFilter.TRASH -> r.evidence == RecoveryEvidence.TRASHED_BY_SYSTEM
    EvFilter.HIDDEN -> r.evidence == RecoveryEvidence.HIDDEN_OR_CACHE_COPY
    EvFilter.THUMBS -> r.evidence == RecoveryEvidence.THUMBNAIL_COPY
    EvFilter.ARCHIVE -> r.evidence == RecoveryEvidence.ARCHIVED_COPY
    EvFilter.BACKUP -> r.evidence == RecoveryEvidence.ENCRYPTED_BACKUP
    EvFilter.ORDINARY -> r.evidence == RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE
}

/**
 * ALL is every evidence kind except ORDINARY_ACCESSIBLE_FILE. ORDINARY is the only way to list
 * those rows.
 */
enum class EvFilter { ALL, TRASH, HIDDEN, BACKUP, THUMBS, ARCHIVE, ORDINARY }
enum class RSort { DATE, SIZE, NAME }

/** Chip captions: the evidence label of each kind, or "All". */
@Composable
internal fun recChip(f: EvFilter): String = stringResource(when (f) {
    EvFilter.ALL -> R.string.filter_all
    EvFilter.TRASH -> R.string.ev_trashed
    EvFilter.HIDDEN -> R.string.ev_hidden
    EvFilter.THUMBS -> R.string.ev_thumbnail
    EvFilter.ARCHIVE -> R.string.ev_archive
    EvFilter.BACKUP -> R.string.ev_backup
    EvFilter.ORDINARY -> R.string.ev_ordinary
})

/** One filter chip with the number of results it would show. */
@Composable
internal fun evFilterChip(f: EvFilter, all: List<RecoveryResultEntity>, filter: MutableState<EvFilter>) {
    FilterChip(
        selected = filter.value == f,
        onClick = { filter.value = f },
        label = { Text("${recChip(f)} · ${all.count { f.matches(it) }}") },
    )
}
