package com.raldarel.app.feature.recovery.ui

import android.content.IntentSender
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.designsystem.Ms

@Composable
internal fun RowScope.topBarActions(grid: MutableState<Boolean>, searching: MutableState<Boolean>, sortMenu: MutableState<Boolean>, sort: MutableState<RSort>) {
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
            Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource(R.string.action_sort))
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
internal fun recoveryBottomBar(selected: MutableState<Set<Long>>, all: List<RecoveryResultEntity>, go: (String) -> Unit, c: AppContainer, untrash: (IntentSender) -> Unit, pendingUntrash: MutableState<List<RecoveryResultEntity>>, chooseDest: MutableState<Boolean>) {
    // The bar is left out entirely on an empty selection, so BottomBarActions is reached here only
    // with at least one id.
    if (selected.value.isNotEmpty()) {
        BottomAppBar(containerColor = Ms.colors.backgroundElevated) {
            BottomBarActions(all, go, c, untrash, selected, pendingUntrash, chooseDest)
        }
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
