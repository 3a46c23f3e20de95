/*
 * Sets favorite on all selected ids to the opposite of allFav, so true clears it and false sets
 * it.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer

internal suspend fun setSelectedFavorite(
    container: AppContainer,
    allFav: Boolean,
    selected: MutableState<Set<String>>,
) {
    container.vault.setFavorite(selected.value.toList(), !allFav)

}
