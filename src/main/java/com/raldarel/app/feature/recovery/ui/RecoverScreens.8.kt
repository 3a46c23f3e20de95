package com.raldarel.app.feature.recovery.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.Routes
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoveryScanEntity
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsEmptyState
import com.raldarel.app.core.designsystem.MsExtendedFab
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsStatusBanner
import com.raldarel.app.core.designsystem.MsStatusBannerTone
import com.raldarel.app.core.designsystem.MsThumbTile
import com.raldarel.app.core.ui.rememberIntentSenderLauncher
import com.raldarel.app.feature.recovery.data.RestoreDestination
import com.raldarel.app.feature.recovery.data.RestoreReport
import kotlinx.coroutines.launch

@Composable
fun RecoveryResultsScreen(scanId: String, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the first emission this is null. all becomes empty, so the empty state shows while
    // loading.
    val results by c.db.recovery().results(scanId).collectAsState(initial = null)
    // This is read once per scanId. Later changes to the scan row do not refresh the header.
    val scan by produceState<RecoveryScanEntity?>(initialValue = null, scanId) { value = c.db.recovery().scan(scanId) }
    var filter by rememberSaveable { mutableStateOf(EvFilter.ALL) }
    var sort by rememberSaveable { mutableStateOf(RSort.DATE) }
    var grid by rememberSaveable { mutableStateOf(true) }
    var query by rememberSaveable { mutableStateOf("") }
    // Only filter, sort, grid and query are saveable. Selection, open dialogs and restore progress
    // are lost on recreation.
    var searching by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var chooseDest by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var report by remember { mutableStateOf<RestoreReport?>(null) }
    var untrashCount by remember { mutableIntStateOf(0) }          // trashed items handed to the system restore flow
    var pendingUntrash by remember { mutableStateOf<List<RecoveryResultEntity>>(emptyList()) }

    // System "restore from Recycle Bin" consent flow: once the user agrees, check which trashed rows came back
    // and restore those.
    val untrash = rememberIntentSenderLauncher { ok ->
        if (ok) scope.launch {
            // pendingUntrash was set just before the consent intent launched. This reads it back,
            // so only the ids handed to the system are checked.
            val recovered = c.restoreEngine.verifyAfterSystemRestore(pendingUntrash.map { it.id })
            // This is set even when nothing came back. A zero count hides the Recycle Bin banner.
            untrashCount = recovered.size
            if (recovered.isNotEmpty()) {
                // Hand the survivors to the normal restore pipeline.
                report = c.restoreEngine.restore(recovered.map { it.id })
            }
        }
    }

    val all = results.orEmpty()
    val visible = all.asSequence()
        .filter { r ->
            when (filter) {
                EvFilter.ALL -> r.evidence != RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE   // "all except your originals that are still on your phone"
                EvFilter.TRASH -> r.evidence == RecoveryEvidence.TRASHED_BY_SYSTEM
                EvFilter.HIDDEN -> r.evidence == RecoveryEvidence.HIDDEN_OR_CACHE_COPY
                EvFilter.THUMBS -> r.evidence == RecoveryEvidence.THUMBNAIL_COPY
                EvFilter.ARCHIVE -> r.evidence == RecoveryEvidence.ARCHIVED_COPY
                EvFilter.BACKUP -> r.evidence == RecoveryEvidence.ENCRYPTED_BACKUP
                EvFilter.ORDINARY -> r.evidence == RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE
            }
        }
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

    // Restore every selected item in one batch into the folder the user picked.
    val onTreeResult: (Uri?) -> Unit = { tree ->
        if (tree != null) scope.launch {
            // Refuse the whole-volume root as a destination, in either tree or document form.
            val treeId = runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull()
            // getDocumentId throws for a bare tree URI, so runCatching turns that into null and
            // only the tree-id check applies.
            val docId = runCatching { DocumentsContract.getDocumentId(tree) }.getOrNull()
            // A root pick skips the restore entirely: no progress dialog, no report, and the
            // selection is kept for another try.
            if (treeId == "primary:" || docId == "primary:") { report = null } else {
            val picked = all.filter { it.id in selected }
            // Setting progress before the suspend call shows the blocking dialog at once, as 0 of
            // n.
            progress = 0 to picked.size
            val done = c.restoreEngine.restore(
                picked.map { it.id },
                RestoreDestination.UserPicked(tree, RestoreDestination.RestoreMode.AUTO_ORGANIZE)
            ) { d, t -> progress = d to t }
            // Progress is cleared before the report is set, so the two dialogs are not shown
            // together.
            progress = null
            report = done
            selected = emptySet()
            }
        }
    }
    val tree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree(), onTreeResult)

    MsScreen(
        title = stringResource(R.string.rec_results),
        onBack = back,
        actions = {
            IconButton(onClick = { grid = !grid }) { Icon(Icons.Default.Crop, stringResource(R.string.rec_view)) }
            IconButton(onClick = { searching = !searching }) {
                Icon(Icons.Default.Search, stringResource(R.string.rec_search_results))
            }
            Box {
                IconButton(onClick = { sortMenu = true }) { Icon(Icons.AutoMirrored.Filled.Sort, stringResource(R.string.rec_sort)) }
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    // Menu labels are the raw enum constant names, so renaming an RSort constant
                    // changes the visible text.
                    RSort.entries.forEach { s -> DropdownMenuItem(text = { Text(s.name) }, onClick = { sort = s; sortMenu = false }) }
                }
            }
        },
        fab = {
            val sel = selected.size
            if (sel > 0) MsExtendedFab(onClick = {
                // Encrypted-backup and trashed rows can't be restored by the on-device engine; trashed rows go
                // through the system untrash consent, everything else picks a destination first.
                val picked = all.filter { it.id in selected }
                val gated = picked.filter {
                    it.evidence == RecoveryEvidence.TRASHED_BY_SYSTEM || it.evidence == RecoveryEvidence.ENCRYPTED_BACKUP
                }
                when {
                    gated.isEmpty() -> chooseDest = true
                    // Every selected row is trashed or an encrypted backup. A mixed selection
                    // falls to the else branch and always goes through the destination dialog.
                    picked.size == gated.size -> {
                        // Only trashed rows have a system untrash intent.
                        val trashed = gated.filter { it.evidence == RecoveryEvidence.TRASHED_BY_SYSTEM }
                        // This must be assigned before untrash(intent) launches, because the
                        // result callback reads it.
                        pendingUntrash = trashed
                        // The intent is null when no row is trashed (backups only) or when
                        // createTrashRequest throws. Both cases fall back to the destination
                        // dialog.
                        val intent = if (trashed.isEmpty()) null else runCatching {
                            c.platform.createTrashRequest(trashed.map { it.sourceUri.toUri() }).intentSender
                        }.getOrNull()
                        if (intent != null) untrash(intent) else chooseDest = true
                    }
                    else -> chooseDest = true
                }
            }, icon = { Icon(Icons.Default.Download, null) },
                text = { Text(stringResource(R.string.rec_restore_selected, sel)) })
        }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            if (searching) TextField(value = query, onValueChange = { query = it }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                placeholder = { Text(stringResource(R.string.rec_search_results)) })
            val s = scan
            if (s != null) {
                MsRow(
                    stringResource(R.string.rec_last_scan),
                    "Scanned ${all.size} results · ${android.text.format.DateFormat.format("d MMM, HH:mm", s.completedAt ?: s.startedAt)}",
                    leading = { Icon(Icons.Default.History, null) }
                )
            }
            LazyRowChips(filter, onSelect = { filter = it }, { recChip(it) })
            // Disclosure of which kinds of deleted media can still be recovered.
            MsStatusBanner(
                text = stringResource(R.string.rec_type_impossible),
                tone = MsStatusBannerTone.Info,
                modifier = Modifier.padding(12.dp)
            )
            // This appears only after the consent flow returned and at least one trashed row was
            // confirmed back.
            if (untrashCount > 0) MsStatusBanner(
                text = "$untrashCount restored from Recycle Bin — restore these first",
                tone = MsStatusBannerTone.Success,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
            // The empty check uses all, not visible. A filter or search that matches nothing
            // leaves an empty grid or list instead of this message.
            if (all.isEmpty()) MsEmptyState(stringResource(R.string.rec_no_results), stringResource(R.string.rec_try_more))
            else if (grid) LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.padding(12.dp).fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by result id, so a tile keeps its state when sort or filter
                // reorders the rows.
                items(visible, key = { it.id }) { r ->
                    RecTile(r, onOpen = { go(Routes.recoveryResult(r.scanId, r.id)) },
                        selected = r.id in selected, onSelectToggle = { selected = if (r.id in selected) selected - r.id else selected + r.id })
                }
            } else LazyColumn(Modifier.padding(12.dp).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // In list mode the button only adds to the selection. Removing an item is only
                // possible from a grid tile.
                items(visible, key = { it.id }) { r ->
                    MsCard { MsRow(r.displayName,
                        "${r.mimeType} · ${r.resultType.name}",
                        leading = { MsThumbTile(BitmapFactory.decodeFile(r.sourceUri)?.asImageBitmap()) },
                        trailing = { TextButton(onClick = { selected = selected + r.id }) { Text(stringResource(R.string.rec_select)) } },
                        onClick = { go(Routes.recoveryResult(r.scanId, r.id)) }) }
                }
            }
        }
    }

    if (chooseDest) {
        AlertDialog(
            onDismissRequest = { chooseDest = false },
            confirmButton = {
                // Restore the selection without picking a folder.
                TextButton(onClick = {
                    chooseDest = false
                    scope.launch {
                        val picked = all.filter { it.id in selected }
                        progress = 0 to picked.size
                        // With no destination argument, the engine picks where restored files go.
                        val done = c.restoreEngine.restore(picked.map { it.id }) { d, t -> progress = d to t }
                        progress = null
                        report = done
                        selected = emptySet()
                    }
                }) { Text(stringResource(R.string.rec_restore_selected, selected.size)) }
            },
            dismissButton = {
                TextButton(onClick = { chooseDest = false; tree.launch(null) }) { Text(stringResource(R.string.rec_choose_destination)) }
            },
            title = { Text(stringResource(R.string.rec_restore_destination)) },
            text = { Text(stringResource(R.string.consent_body)) }
        )
    }
    // A zero total gives a null fraction, so the bar shows no fill level and nothing is divided by
    // zero. For example, 3 of 12 gives 0.25.
    progress?.let { (done, total) ->
        // Not dismissable while the restore is running.
        AlertDialog(onDismissRequest = {}, confirmButton = {}, title = { Text(stringResource(R.string.rec_restoring)) },
            text = { Column { Text(stringResource(R.string.rec_restoring_progress, done, total)); Spacer(Modifier.height(8.dp)); MsProgressBar(if (total > 0) done.toFloat() / total else null) } })
    }
    // The imported value is not used. Finishing always clears the report and goes to the inbox.
    report?.let { rep ->
        RestoreReportSheet(rep, onDismiss = { report = null }, onDone = { imported ->
            report = null
            go(Routes.INBOX)
        })
    }
}

/**
 * ALL is every evidence kind except ORDINARY_ACCESSIBLE_FILE. ORDINARY is the only way to list
 * those rows.
 */
enum class EvFilter { ALL, TRASH, HIDDEN, BACKUP, THUMBS, ARCHIVE, ORDINARY }
enum class RSort { DATE, SIZE, NAME }

/**
 * Chip captions are literal strings, not string resources, so they are not translated.
 */
private fun recChip(f: EvFilter): String = when (f) {
    EvFilter.ALL -> "Found in your files"
    EvFilter.TRASH -> "Deleted files"
    EvFilter.HIDDEN -> "Hidden folders"
    EvFilter.THUMBS -> "Photo fragments"
    EvFilter.ARCHIVE -> "Archives"
    EvFilter.BACKUP -> "VaultClean backups"
    EvFilter.ORDINARY -> "Found in your files"
}
