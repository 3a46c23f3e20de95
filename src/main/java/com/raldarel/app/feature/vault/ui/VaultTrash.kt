/*
 * Moves one vault item to trash, then calls back when the passed list held at most one item.
 */
package com.raldarel.app.feature.vault.ui

import com.raldarel.app.AppContainer
import com.raldarel.app.feature.vault.data.VaultItem

internal suspend fun trashItem(
    container: AppContainer,
    item: VaultItem,
    list: List<VaultItem>,
    back: () -> Unit,
) {
    container.vault.trash(listOf(item.id))
    if (list.size <= 1) back()
}
