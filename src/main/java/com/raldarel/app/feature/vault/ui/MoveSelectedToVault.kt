/*
 * Moves the selected ids with a null album id and leaves the selection unchanged.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer

internal suspend fun moveSelectedToVault(container: AppContainer, selected: MutableState<Set<String>>) {
    container.vault.move(selected.value.toList(), null)

}
