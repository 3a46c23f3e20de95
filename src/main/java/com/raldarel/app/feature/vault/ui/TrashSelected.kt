/*
 * Trashes the selected ids, then empties the selection. If trash throws, the selection stays.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer

internal suspend fun trashSelected(container: AppContainer, selected: MutableState<Set<String>>) {
    container.vault.trash(selected.value.toList())
    selected.value = emptySet()

}
