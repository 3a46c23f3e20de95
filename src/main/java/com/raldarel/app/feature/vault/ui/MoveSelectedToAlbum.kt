/*
 * Moves every selected item id into the given album through the vault. The selection set is left
 * as it is.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer
import com.raldarel.app.feature.vault.data.VaultAlbum

internal suspend fun moveSelectedToAlbum(
    container: AppContainer,
    album: VaultAlbum,
    selected: MutableState<Set<String>>,
) {
    container.vault.move(selected.value.toList(), album.id)

}
