/*
 * Shows the vault's items as a filterable, sortable grid with multi-select actions, and runs
 * imports and exports through the shared vaultTasks. Items and albums come from the vault
 * repository flows. The visible list is rebuilt on each recomposition from album, filter chip,
 * search and sort. With a selection, the top bar offers favorite, move, export, delete and
 * deselect; export goes through ReauthDialog and then an export choice. Each finished import can
 * offer to remove the source files, which may need a system consent sent through the consent
 * state. session.holdOpen is raised before each system picker and lowered in its result callback.
 */
package com.raldarel.app.feature.vault.ui

import android.content.IntentSender
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.ConfirmDialog
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsExtendedFab
import com.raldarel.app.core.designsystem.MsGhostButton
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsTextField
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.ui.rememberIntentSenderLauncher
import com.raldarel.app.feature.vault.data.VaultItem
import com.raldarel.app.feature.vault.data.VaultTasks
import kotlinx.coroutines.launch

/** The vault's grid: all items, or one album's when [albumId] is set. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VaultHomeScreen(albumId: String?, go: (String) -> Unit, back: (() -> Unit)?) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Starting at null, not an empty list, tells loading apart from an empty vault: the grid area
    // renders nothing until the first emission.
    val all by c.vault.items.collectAsState(null)
    val albums by c.vault.albums.collectAsState(emptyList())
    val task by c.vaultTasks.state.collectAsState()
    // Filter, sort and query use rememberSaveable, so they survive activity recreation. The
    // selection and dialog flags use plain remember and reset.
    var filter by rememberSaveable { mutableStateOf(VaultFilter.ALL) }
    var sort by rememberSaveable { mutableStateOf(VaultSort.NEWEST) }
    var query by rememberSaveable { mutableStateOf("") }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    var menu by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    var moveTo by remember { mutableStateOf(false) }
    var newAlbum by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var reauth by remember { mutableStateOf(false) }
    var exportChoice by remember { mutableStateOf(false) }
    // Non-null while the remove-originals dialog should show, holding the source URIs of the last
    // import.
    var removeOriginals by remember { mutableStateOf<List<Uri>?>(null) }
    // A pending IntentSender. The effect below launches it once.
    val consent = remember { mutableStateOf<IntentSender?>(null) }
    // URIs kept across the consent round-trip; the consent callback reads them and clears them.
    val legacyRemoval = remember { mutableStateOf<List<Uri>?>(null) }

    // A cancelled picker still lowers holdOpen. The chosen URIs are imported into the shown album,
    // or with a null albumId when the whole vault is shown.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        c.session.holdOpen = false
        c.vaultTasks.import_(uris, albumId)
    }
    // A null tree means the picker was cancelled, and nothing is exported. The selection is read
    // when the result arrives.
    val exportTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        c.session.holdOpen = false
        if (tree != null) c.vaultTasks.exportToTree(selected.value.toList(), tree)
    }
    // legacyRemoval is cleared before branching, so a later consent can't reuse these URIs. When
    // consent is refused, neither branch runs and the list is dropped.
    val consentLauncher = rememberIntentSenderLauncher { ok ->
        val legacy = legacyRemoval.value
        legacyRemoval.value = null
        when {
            // Below Android 11 the consent only grants the delete, which is then done here.
            ok && legacy != null -> scope.launch { deleteOriginals(c, legacy, snackbar, ctx, consent, legacyRemoval) }
            ok -> scope.launch { snackbar.showSnackbar(ctx.getString(R.string.vault_originals_removed)) }
        }
    }
    // Keyed on the pending sender. Clearing it before launching restarts the effect with null,
    // which does nothing, so each sender launches only once.
    LaunchedEffect(consent.value) {
        consent.value?.let { consent.value = null; consentLauncher(it) }
    }
    // Files other screens sent to the vault are imported into the album shown here.
    LaunchedEffect(Unit) {
        // Only non-empty batches are handled, and only while vaultTasks is idle. The inbox is
        // emptied before the import starts. A batch that arrives while busy stays in the inbox.
        c.vaultInbox.collect { uris ->
            if (uris.isNotEmpty() && !c.vaultTasks.busy) {
                c.vaultInbox.value = emptyList()
                c.vaultTasks.import_(uris, albumId)
            }
        }
    }
    // Reacts to each new task state but acts only on Imported. It acknowledges the state first,
    // then reports failures and offers removal. For example, a report with 3 imported and 1 failed
    // shows a snackbar for 1 and a removal dialog for the 3 source URIs.
    LaunchedEffect(task) {
        val t = task
        if (t is VaultTasks.State.Imported) {
            val uris = t.report.imported.map { it.first }
            c.vaultTasks.acknowledge()
            val failed = t.report.failed.size
            // Launched separately because showSnackbar suspends until the snackbar is gone.
            if (failed > 0) scope.launch { snackbar.showSnackbar(ctx.resources.getQuantityString(R.plurals.vault_import_failed, failed, failed)) }
            if (uris.isNotEmpty()) removeOriginals = uris
        }
    }

    // Each pass applies the album first, then the chip, then the search, then the sort. ALL and
    // ALBUMS fall to the else branch and keep every item.
    val list = (all ?: emptyList())
        .filter { albumId == null || it.albumId == albumId }
        .filter {
            when (filter) {
                VaultFilter.PHOTOS -> !it.isVideo
                VaultFilter.VIDEOS -> it.isVideo
                VaultFilter.FAVORITES -> it.favorite
                else -> true
            }
        }
        .filter { query.isBlank() || it.meta.name.contains(query.trim(), ignoreCase = true) }
        .let { l ->
            when (sort) {
                VaultSort.NEWEST -> l.sortedByDescending { it.importedAt }
                VaultSort.OLDEST -> l.sortedBy { it.importedAt }
                // Lowercasing makes the name order ignore case.
                VaultSort.NAME -> l.sortedBy { it.meta.name.lowercase() }
                VaultSort.SIZE -> l.sortedByDescending { it.meta.size }
            }
        }
    val sel = selected.value
    val title = when {
        sel.isNotEmpty() -> pluralStringResource(R.plurals.items_selected, sel.size, sel.size)
        // Falls back to the vault title while albums is still its empty initial list, or when no
        // album has that id.
        albumId != null -> albums.firstOrNull { it.id == albumId }?.name ?: stringResource(R.string.vault_title)
        else -> stringResource(R.string.vault_title)
    }

    MsScreen(
        title = title,
        onBack = back,
        snackbarHostState = snackbar,
        actions = {
            if (sel.isNotEmpty()) {
                // True only when every visible selected item is already a favorite, and the flag
                // is handed to setSelectedFavorite. Selected items hidden by the filter don't
                // count. If none are visible, all on the empty list gives true.
                val allFav = list.filter { it.id in sel }.all { it.favorite }
                IconButton({ scope.launch { setSelectedFavorite(c, allFav, selected) } }) {
                    Icon(Icons.Filled.Favorite, stringResource(R.string.action_favorite))
                }
                IconButton({ moveTo = true }) { Icon(Icons.Filled.DriveFileMove, stringResource(R.string.vault_move_to)) }
                // Export doesn't start here: it first needs the credential again through
                // ReauthDialog.
                IconButton({ reauth = true }) { Icon(Icons.Filled.FileDownload, stringResource(R.string.action_export)) }
                IconButton({ confirmDelete = true }) { Icon(Icons.Filled.Delete, stringResource(R.string.action_delete)) }
                IconButton({ selected.value = emptySet() }) { Icon(Icons.Filled.Close, stringResource(R.string.action_deselect_all)) }
            } else {
                IconButton({ sortMenu = true }) { Icon(Icons.Filled.Sort, stringResource(R.string.action_sort)) }
                DropdownMenu(sortMenu, { sortMenu = false }) {
                    VaultSort.entries.forEach { s ->
                        DropdownMenuItem({ Text(stringResource(sortLabel(s))) }, { sort = s; sortMenu = false })
                    }
                }
                // Locks the session straight away, with no confirmation.
                IconButton({ c.session.lock() }) { Icon(Icons.Filled.Lock, stringResource(R.string.action_lock)) }
                IconButton({ menu = true }) { Icon(Icons.Filled.MoreVert, stringResource(R.string.action_more)) }
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text(stringResource(R.string.vault_recently_deleted)) }, { menu = false; go("vault/deleted") })
                    DropdownMenuItem({ Text(stringResource(R.string.vault_backup)) }, { menu = false; go("vault/backup") })
                    DropdownMenuItem({ Text(stringResource(R.string.vault_restore)) }, { menu = false; go("vault/restore") })
                    DropdownMenuItem({ Text(stringResource(R.string.vault_settings)) }, { menu = false; go("vault/settings") })
                }
            }
        },
        fab = {
            if (sel.isEmpty()) {
                // The add button shows only when nothing is selected. It raises holdOpen before
                // opening the picker, which offers images and videos.
                MsExtendedFab(
                    onClick = {
                        c.session.holdOpen = true
                        pick.launch(arrayOf("image/*", "video/*"))
                    },
                    icon = { Icon(Icons.Filled.Add, null) },
                    text = { Text(stringResource(R.string.vault_add)) },
                )
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Column(Modifier.padding(horizontal = Spacing.gutter), verticalArrangement = Arrangement.spacedBy(Spacing.s)) {
                MsTextField(query, { query = it }, placeholder = stringResource(R.string.vault_search_hint), leadingIcon = Icons.Filled.Search)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Spacing.s)) {
                    // The ALBUMS chip is hidden inside an album, since an album view has no album
                    // list.
                    VaultFilter.entries.filter { albumId == null || it != VaultFilter.ALBUMS }.forEach { f ->
                        FilterChip(filter == f, { filter = f }, { Text(stringResource(filterLabel(f))) })
                    }
                }
                // Cancel applies only while importing or exporting. Dismiss acknowledges an export
                // outcome or a failure.
                TaskBanner(task, { c.vaultTasks.cancel() }) { c.vaultTasks.acknowledge() }
                // Gets the selection and whether vaultTasks is idle.
                if (sel.isNotEmpty()) LegacyOriginalsAction(sel.toList(), !c.vaultTasks.busy, snackbar)
            }
            when {
                // Order matters: loading shows nothing, the album list wins over any item list,
                // and an empty search result gets its own message before the general empty state.
                all == null -> Unit
                filter == VaultFilter.ALBUMS -> Column(Modifier.padding(Spacing.gutter)) {
                    albums.forEach { a -> MsRow(a.name, onClick = { go("vault/album/${a.id}") }) }
                    MsRow(stringResource(R.string.vault_new_album), icon = Icons.Filled.Add, onClick = { newAlbum = true })
                }
                list.isEmpty() && query.isNotBlank() -> EmptyState(stringResource(R.string.vault_empty_search))
                list.isEmpty() -> EmptyState(stringResource(R.string.vault_empty_title), stringResource(R.string.vault_empty_body))
                else -> LazyVerticalGrid(
                    GridCells.Adaptive(110.dp),
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(Spacing.s),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Items are keyed by id, so each tile keeps its loaded thumbnail when the list
                    // is filtered or re-sorted.
                    items(list.size, key = ItemKeyAt({ it.id }, list), contentType = ItemContentTypeAt(NullContentType, list)) { i ->
                        val item = list[i]
                        val isSel = item.id in sel
                        VaultTile(item, isSel, Modifier.combinedClickable(
                            onClick = if (sel.isNotEmpty()) VaultItemToggle(isSel, item, selected) else { { go("vault/view/${item.id}") } },
                            onLongClick = VaultItemToggle(isSel, item, selected),
                        ))
                    }
                }
            }
        }
    }

    if (moveTo) {
        AlertDialog(
            onDismissRequest = { moveTo = false },
            title = { Text(stringResource(R.string.vault_move_to)) },
            text = {
                Column {
                    // Moves the selection out of any album through moveSelectedToVault.
                    MsRow(stringResource(R.string.vault_no_album), onClick = {
                        moveTo = false; scope.launch { moveSelectedToVault(c, selected) }
                    })
                    albums.forEach { a ->
                        MsRow(a.name, onClick = { moveTo = false; scope.launch { moveSelectedToAlbum(c, a, selected) } })
                    }
                    MsRow(stringResource(R.string.vault_new_album), icon = Icons.Filled.Add, onClick = { moveTo = false; newAlbum = true })
                }
            },
            confirmButton = { TextButton({ moveTo = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    if (newAlbum) {
        // The dialog closes before the album is created. The new id from createAlbum is then used
        // to move any current selection into it.
        NameDialog(stringResource(R.string.vault_album_name), "", { newAlbum = false }) { name ->
            newAlbum = false
            scope.launch {
                val id = c.vault.createAlbum(name)
                // Made from the move dialog, the new album takes the selection.
                if (selected.value.isNotEmpty()) c.vault.move(selected.value.toList(), id)
            }
        }
    }
    if (confirmDelete) {
        // The title's count comes from the whole selection, including items the filter hides.
        ConfirmDialog(
            pluralStringResource(R.plurals.vault_delete_title, sel.size, sel.size),
            stringResource(R.string.vault_delete_body),
            stringResource(R.string.action_delete),
            { confirmDelete = false; scope.launch { trashSelected(c, selected) } },
            { confirmDelete = false },
            destructive = true,
        )
    }
    // Cancelling only closes the dialog. Verifying swaps it for the export choice.
    if (reauth) ReauthDialog({ reauth = false }) { reauth = false; exportChoice = true }
    if (exportChoice) {
        AlertDialog(
            onDismissRequest = { exportChoice = false },
            title = { Text(stringResource(R.string.vault_export_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.vault_export_body))
                    // Exports the selection as it stands at the tap.
                    MsRow(stringResource(R.string.vault_export_gallery), onClick = {
                        exportChoice = false
                        c.vaultTasks.exportToGallery(selected.value.toList())
                    })
                    // holdOpen goes up before the folder picker and is lowered in its callback.
                    // The null is the picker's starting location.
                    MsRow(stringResource(R.string.vault_export_folder), onClick = {
                        exportChoice = false
                        c.session.holdOpen = true
                        exportTree.launch(null)
                    })
                }
            },
            confirmButton = { TextButton({ exportChoice = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    // Shown after an import that had imported files. Both buttons clear removeOriginals, so the
    // dialog appears once per import.
    removeOriginals?.let { uris ->
        AlertDialog(
            onDismissRequest = { removeOriginals = null },
            title = { Text(stringResource(R.string.vault_remove_originals_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.vault_remove_originals_body))
                    // The extra note shows only below Android 11 (API level R).
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) Text(stringResource(R.string.vault_remove_originals_legacy))
                }
            },
            confirmButton = {
                TextButton({
                    // The dialog closes before deleteOriginals runs. It gets the consent and
                    // legacy states so it can ask for a system consent.
                    removeOriginals = null
                    scope.launch { deleteOriginals(c, uris, snackbar, ctx, consent, legacyRemoval) }
                }) { Text(stringResource(R.string.vault_remove_originals_confirm)) }
            },
            dismissButton = {
                TextButton({ removeOriginals = null }) { Text(stringResource(R.string.action_keep)) }
            },
        )
    }
}

@Composable
private fun VaultTile(item: VaultItem, selected: Boolean, modifier: Modifier) {
    val repo = LocalAppContainer.current.vault
    // Keyed on the item id, so a new item reloads its image. Videos never load one and show the
    // play icon over the plain background instead. The 256 is passed through to repo.image as it
    // stands.
    val bmp by produceState<Bitmap?>(null, item.id) { if (!item.isVideo) value = repo.image(item.id, 256) }
    Box(
        modifier.aspectRatio(1f).background(Ms.colors.divider).semantics { contentDescription = item.meta.name },
        contentAlignment = Alignment.Center,
    ) {
        bmp?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        if (item.isVideo) Icon(Icons.Filled.PlayCircle, null, tint = Ms.colors.textSecondary)
        if (item.favorite) Icon(Icons.Filled.Favorite, null, Modifier.align(Alignment.BottomStart).padding(4.dp), tint = Ms.colors.error)
        if (selected) Icon(Icons.Filled.CheckCircle, null, Modifier.align(Alignment.TopEnd).padding(4.dp), tint = Ms.colors.accent)
    }
}

/** Progress of the running import or export (which can be cancelled), or its outcome to dismiss. */
@Composable
private fun TaskBanner(state: VaultTasks.State, cancel: () -> Unit, dismiss: () -> Unit) {
    when (state) {
        is VaultTasks.State.Importing -> Column {
            Text(stringResource(R.string.vault_importing))
            // Progress is done over total, so 3 of 12 gives 0.25. A total of 0 passes null instead
            // of dividing by zero.
            MsProgressBar(if (state.total > 0) state.done.toFloat() / state.total else null)
            MsGhostButton(stringResource(R.string.action_cancel), cancel)
        }
        is VaultTasks.State.Exporting -> Column {
            Text(stringResource(R.string.vault_exporting))
            // Export reports no count here, so the bar always gets null.
            MsProgressBar(null)
            MsGhostButton(stringResource(R.string.action_cancel), cancel)
        }
        is VaultTasks.State.Exported -> InfoBanner(
            pluralStringResource(R.plurals.vault_exported, state.report.success, state.report.success),
            kind = BannerKind.SUCCESS, actionLabel = stringResource(R.string.action_dismiss), onAction = dismiss,
        )
        is VaultTasks.State.Failed -> InfoBanner(
            stringResource(R.string.vault_task_failed),
            kind = BannerKind.ERROR, actionLabel = stringResource(R.string.action_dismiss), onAction = dismiss,
        )
        else -> Unit
    }
}

/**
 * Maps each filter chip to its label. The when has no else branch, so every VaultFilter value
 * needs a label before this compiles.
 */
private fun filterLabel(f: VaultFilter) = when (f) {
    VaultFilter.ALL -> R.string.filter_all
    VaultFilter.PHOTOS -> R.string.filter_photos
    VaultFilter.VIDEOS -> R.string.filter_videos
    VaultFilter.FAVORITES -> R.string.filter_favorites
    VaultFilter.ALBUMS -> R.string.filter_albums
}

/**
 * Maps each sort order to its menu label, with the same rule: every VaultSort value needs an
 * entry.
 */
private fun sortLabel(s: VaultSort) = when (s) {
    VaultSort.NEWEST -> R.string.sort_newest
    VaultSort.OLDEST -> R.string.sort_oldest
    VaultSort.NAME -> R.string.sort_name
    VaultSort.SIZE -> R.string.sort_size
}
