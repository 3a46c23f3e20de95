package com.raldarel.app.feature.recovery.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.Ms

@Composable
private fun RowScope.topBarActions(grid: MutableState<Boolean>, searching: MutableState<Boolean>, sortMenu: MutableState<Boolean>, sort: MutableState<RSort>) {
    IconButton(onClick = { searching.value = !searching.value }) {
        Icon(Icons.Filled.Search, stringResource(R.string.action_search))
    }
    IconButton(onClick = { grid.setGrid(!grid.isGrid()) }) {
        // The icon and label show the mode a tap switches to, not the current one.
        Icon(if (grid.isGrid()) Icons.AutoMirrored.Filled.ViewList else Icons.Filled.GridView, stringResource(if (grid.isGrid()) R.string.view_list else R.string.view_grid))
    }
    // Сортировка: выпадающее меню «Новые/Размер/Имя».
    Box {
        IconButton(onClick = { sortMenu.setSortMenuOpen(true) }) {
            Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource(R.string.sort))
        }
        DropdownMenu(expanded = sortMenu.isSortMenuOpen(), onDismissRequest = { sortMenu.setSortMenuOpen(false) }) {
            // The `when` must cover every RSort entry, so a new constant will not compile until it
            // gets a label.
            RSort.entries.forEach { s ->
                DropdownMenuItem(text = { Text(stringResource(when (s) {
                    RSort.DATE -> R.string.sort_newest
                    RSort.SIZE -> R.string.sort_size
                    RSort.NAME -> R.string.sort_name
                })) }, onClick = {
                    sort.setSort(s); sortMenu.setSortMenuOpen(false)
                })
            }
        }
    }
}

/** Нижняя панель действий, видна только при непустом выделении. */
@Composable
private fun recoveryBottomBar(selected: MutableState<Set<Long>>, all: List<MediaItem>, go: (Route) -> Unit, c: AppContainer, untrash: (List<Long>) -> Unit, pendingUntrash: MutableState<Boolean>, chooseDest: MutableState<Boolean>) {
    // The bar is left out entirely on an empty selection, so bottomBarActions is reached here only
    // with at least one id.
    if (selected.value.isNotEmpty()) {
        BottomAppBar(containerColor = Ms.colors.backgroundElevated) {
            bottomBarActions(all, go, c, untrash, selected, pendingUntrash, chooseDest)
        }
    }
}

@Composable
private fun RowScope.bottomBarActions(all: List<MediaItem>, go: (Route) -> Unit, c: AppContainer, untrash: (List<Long>) -> Unit, selected: MutableState<Set<Long>>, pendingUntrash: MutableState<Boolean>, chooseDest: MutableState<Boolean>) {
    // Snapshot of the selection taken at composition; the click handlers below send this list, not
    // the state read at click time.
    val ids = selected.value.toList()
    // Всё выделенное уже удалено? Тогда единственное
    // действие — удалить навсегда, а не «восстановить в тайник».
    val allDeleted = ids.isNotEmpty() && all.filter { it.id in selected.value }.all { it.deletedPending }
    if (allDeleted) {
        // Ids travel in the route as decimal strings.
        OutlinedButton(onClick = { go(confirmRoute(ConfirmOp.PURGE_PICK, ids.map(Long::toString))) }, modifier = Modifier.weight(1f)) {
            Icon(Icons.Filled.DeleteForever, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.delete_forever))
        }
        Button(onClick = { selected.value = emptySet() }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.clear_selection)) }
        // Stops here so restore and move are never offered for an all-deleted selection.
        return
    }
    // Only raises the flag; this click restores nothing by itself.
    OutlinedButton(onClick = { pendingUntrash.value = true }, modifier = Modifier.weight(1f)) {
        Icon(Icons.Filled.Restore, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.restore_to_vault))
    }
    OutlinedButton(onClick = { chooseDest.value = true }, modifier = Modifier.weight(1f)) {
        Icon(Icons.Filled.DriveFileMove, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.move_to_project))
    }
    // Same route as the all-deleted case: purge goes through the confirm screen with the selected
    // ids.
    Button(onClick = { go(confirmRoute(ConfirmOp.PURGE_PICK, ids.map(Long::toString))) }, modifier = Modifier.weight(1f)) {
        Icon(Icons.Filled.DeleteForever, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.purge))
    }
}

/**
 * Thin wrappers that name what each Boolean state means at the call site.
 */
private fun MutableState<RSort>.setSort(value: RSort) { this.value = value }
private fun MutableState<Boolean>.isSortMenuOpen(): Boolean = this.value
private fun MutableState<Boolean>.setSortMenuOpen(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.isGrid(): Boolean = this.value
private fun MutableState<Boolean>.setGrid(value: Boolean) { this@setGrid.value = value }
