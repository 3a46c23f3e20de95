/*
 * Shows the device media in tabs for all, photos, videos, audio and albums, with sorting,
 * multi-select and bulk share, copy and delete. The active tab picks which access state governs
 * the screen: audio access for the audio tab, visual access otherwise. produceState queries the
 * media store per tab, access level and reload counter; shown then narrows to the open album and
 * applies the chosen sort. The selection is a set of items, cleared on tab switches, after a copy
 * and after a delete, and back clears it before it leaves an album.
 */
package com.raldarel.app.feature.library.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.SegmentedControl
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaKind
import com.raldarel.app.core.ui.MediaThumb
import com.raldarel.app.core.ui.shareUris
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tab ids, shown in this order by the segmented control; tabLabel maps each id to its label.
 */
private val TABS = listOf("all", "photos", "videos", "audio", "albums")

/** The media library: one tab per kind plus albums, sorted, with multi-select, share and delete. */
@Composable
fun LibraryScreen(tab: String, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    // A tab argument not in TABS falls back to "all"; the choice survives configuration changes
    // through rememberSaveable.
    var current by rememberSaveable { mutableStateOf(if (tab in TABS) tab else "all") }
    // Name of the open album, or null while the album list or another tab is shown.
    var album by rememberSaveable { mutableStateOf<String?>(null) }
    var sort by rememberSaveable { mutableStateOf(LSort.DATE) }
    var selected by remember { mutableStateOf(emptySet<MediaItem>()) }
    var reload by remember { mutableIntStateOf(0) }
    var sortMenu by remember { mutableStateOf(false) }
    val visual = rememberVisualAccess { reload++ }
    val audio = rememberVisualAccess(audio = true) { reload++ }
    // Audio has its own access state, so only the audio tab follows it.
    val access = if (current == "audio") audio else visual
    // Grid width comes from the settings flow; the AppSettings() defaults apply until the first
    // value arrives.
    val columns = c.settings.settings.collectAsState(AppSettings()).value.gridColumns
    val delete = rememberDeleteFlow { selected = emptySet(); reload++ }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val copyTo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        val picked = selected.toList()
        if (tree != null) scope.launch {
            // Copying runs on the IO dispatcher; n counts only the items that copied without error
            // and feeds the plural snackbar.
            val n = withContext(Dispatchers.IO) { copyInto(ctx, tree, picked) }
            selected = emptySet()
            snackbar.showSnackbar(ctx.resources.getQuantityString(R.plurals.lib_copied, n, n))
        }
    }
    // Null until the first query finishes; the albums tab reads everything through queryAll.
    val items by produceState<List<MediaItem>?>(null, current, access.level, reload) {
        value = when {
            access.level == AccessLevel.NONE -> emptyList()
            current == "photos" -> c.media.query(MediaKind.IMAGE)
            current == "videos" -> c.media.query(MediaKind.VIDEO)
            current == "audio" -> c.media.query(MediaKind.AUDIO)
            else -> c.media.queryAll()
        }
    }
    // In the albums tab only items of the open album stay, with a null bucket matched as "—" just
    // as Albums groups it. With no album open nothing matches, but then the album list is drawn
    // instead. The result is then sorted.
    val shown = items?.let { list -> if (current == "albums") list.filter { (it.bucket ?: "—") == album } else list }
        ?.let { sorted(it, sort) }

    // Active only while there is a selection or an open album; one press clears the selection, and
    // a later press closes the album.
    BackHandler(selected.isNotEmpty() || album != null) {
        if (selected.isNotEmpty()) selected = emptySet() else album = null
    }
    MsScreen(
        title = if (selected.isEmpty()) album ?: stringResource(R.string.lib_title)
        else pluralStringResource(R.plurals.items_selected, selected.size, selected.size),
        onBack = back,
        snackbarHostState = snackbar,
        actions = {
            if (selected.isNotEmpty()) {
                // Toggles by count: if as many items are selected as are shown, all are cleared,
                // otherwise every shown item is selected.
                IconButton({ selected = if (selected.size == shown?.size) emptySet() else shown.orEmpty().toSet() }) {
                    Icon(Icons.Filled.SelectAll, stringResource(if (selected.size == shown?.size) R.string.action_deselect_all else R.string.action_select_all))
                }
                IconButton({ shareUris(ctx, uriList(selected.toList()), if (selected.all { isVideo(it) }) "video/*" else "*/*", ctx.getString(R.string.action_share)) }) {
                    Icon(Icons.Filled.Share, stringResource(R.string.action_share))
                }
                // Opens the folder picker with no start location; the copy itself happens in
                // copyTo's result callback.
                IconButton({ copyTo.launch(null) }) { Icon(Icons.Filled.FileCopy, stringResource(R.string.lib_copy_to)) }
                IconButton({ delete.start(selected.toList()) }) { Icon(Icons.Filled.Delete, stringResource(R.string.action_delete)) }
            } else {
                IconButton({ sortMenu = true }) { Icon(Icons.AutoMirrored.Filled.Sort, stringResource(R.string.action_sort)) }
                DropdownMenu(sortMenu, { sortMenu = false }) {
                    LSort.entries.forEach { s ->
                        DropdownMenuItem({ Text(stringResource(sortLabel(s))) }, { sort = s; sortMenu = false })
                    }
                }
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = Spacing.gutter)) {
            // Switching tabs also closes any album and drops the selection, so no item from the
            // old tab stays selected.
            SegmentedControl(TABS, current, { stringResource(tabLabel(it)) }, {
                current = it; album = null; selected = emptySet()
            })
            AccessBanner(access)
            when {
                // Draws nothing while access is NONE or while the query is still loading.
                access.level == AccessLevel.NONE || shown == null -> Unit
                // The album list gets every loaded item rather than shown, because shown is empty
                // until an album is picked.
                current == "albums" && album == null -> Albums(items.orEmpty()) { album = it }
                shown.isEmpty() -> EmptyState(stringResource(R.string.lib_empty_title), stringResource(R.string.lib_empty_body))
                else -> LazyVerticalGrid(GridCells.Fixed(columns), Modifier.fillMaxSize().padding(top = Spacing.s)) {
                    items(shown, key = { it.uri.toString() }) { m ->
                        MediaCell(m, m in selected, selected.isNotEmpty(), {
                            selected = if (m in selected) selected - m else selected + m
                        }, MediaViewerOpener(go, m))
                    }
                }
            }
        }
    }
}

/** One album per bucket, largest first; a tap opens it. */
@Composable
private fun Albums(items: List<MediaItem>, open: (String) -> Unit) {
    LazyColumn {
        // Groups by bucket, null buckets under "—", largest group first; groupBy makes no empty
        // groups, so list.first() always has an item for the thumbnail.
        items(items.groupBy { it.bucket ?: "—" }.entries.sortedByDescending { it.value.size }, key = { it.key }) { (name, list) ->
            MsRow(
                title = name,
                value = list.size.toString(),
                onClick = { open(name) },
                leading = { MediaThumb(list.first().uri, isVideo(list.first()), Modifier.size(48.dp)) },
            )
        }
    }
}

/** A grid tile; a long press starts selecting, and while selecting a tap toggles. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MediaCell(m: MediaItem, isSelected: Boolean, selecting: Boolean, toggle: () -> Unit, open: () -> Unit) {
    // A square tile whose semantics expose the name and selected state; a selected tile gets the
    // accent border.
    Box(
        Modifier
            .padding(1.dp)
            .aspectRatio(1f)
            .semantics { contentDescription = m.name; selected = isSelected }
            .combinedClickable(onLongClick = toggle, onClick = { if (selecting) toggle() else open() })
            .then(if (isSelected) Modifier.border(3.dp, Ms.colors.accent) else Modifier),
    ) {
        MediaThumb(m.uri, isVideo(m), Modifier.fillMaxSize(), isAudio = m.kind == MediaKind.AUDIO)
        if (m.kind == MediaKind.AUDIO) {
            // Audio tiles also show the file name, up to two lines, over the thumbnail.
            Text(m.name, style = Ms.type.labelSmall, maxLines = 2, modifier = Modifier.padding(4.dp))
        }
    }
}

/** Copies each item into the folder [tree]; returns how many were copied. */
private fun copyInto(ctx: Context, tree: Uri, items: List<MediaItem>): Int {
    // A tree uri that cannot be opened as a folder copies nothing and returns 0.
    val dir = DocumentFile.fromTreeUri(ctx, tree) ?: return 0
    // Each item is tried on its own: a null from createFile or either stream throws through !!,
    // runCatching turns that into a failure, and count adds only successes, so three items with
    // one failure return 2.
    return items.count { m ->
        runCatching {
            val out = dir.createFile(m.mime, m.name)!!
            ctx.contentResolver.openInputStream(m.uri)!!.use { i -> ctx.contentResolver.openOutputStream(out.uri)!!.use { i.copyTo(it) } }
        }.isSuccess
    }
}

/**
 * DATE and SIZE sort descending, NAME ascending ignoring case, TYPE by mime then case-insensitive
 * name; e.g. "b" as image/png and "A" as image/jpeg put the jpeg first.
 */
internal fun sorted(items: List<MediaItem>, sort: LSort): List<MediaItem> = when (sort) {
    LSort.DATE -> items.sortedByDescending { it.dateAddedMs }
    LSort.SIZE -> items.sortedByDescending { it.size }
    LSort.NAME -> items.sortedBy { it.name.lowercase() }
    LSort.TYPE -> items.sortedWith(compareBy({ it.mime }, { it.name.lowercase() }))
}

private fun sortLabel(s: LSort) = when (s) {
    LSort.DATE -> R.string.sort_newest
    LSort.SIZE -> R.string.sort_size
    LSort.NAME -> R.string.sort_name
    LSort.TYPE -> R.string.sort_type
}

/**
 * Any id other than the four named ones, including "all", maps to the All label.
 */
private fun tabLabel(t: String) = when (t) {
    "photos" -> R.string.filter_photos
    "videos" -> R.string.filter_videos
    "audio" -> R.string.filter_audio
    "albums" -> R.string.filter_albums
    else -> R.string.filter_all
}
