/*
 * Flips one vault item's favorite flag by storing the negation of its current value.
 */
package com.raldarel.app.feature.vault.ui

import com.raldarel.app.AppContainer
import com.raldarel.app.feature.vault.data.VaultItem

internal suspend fun toggleFavorite(container: AppContainer, item: VaultItem) {
    container.vault.setFavorite(listOf(item.id), !item.favorite)
}
