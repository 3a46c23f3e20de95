/*
 * Passes every selected id to untrash, then empties the selection once that call returns.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer

internal suspend fun untrashSelected(container: AppContainer, selected: MutableState<Set<String>>) {
    container.vault.untrash(selected.value.toList())
    selected.value = emptySet()
}
