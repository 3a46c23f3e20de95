/*
 * Purges every selected id through the vault, then empties the selection only after purge returns.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer

internal suspend fun purgeSelected(container: AppContainer, selected: MutableState<Set<String>>) {
    container.vault.purge(selected.value.toList())
    selected.value = emptySet()
}
