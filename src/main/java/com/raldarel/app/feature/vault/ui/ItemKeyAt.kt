/*
 * Turns a per-item key lambda into an index lookup, so items must cover every index passed.
 */
package com.raldarel.app.feature.vault.ui

import com.raldarel.app.feature.vault.data.VaultItem

internal class ItemKeyAt(
    private val key: (VaultItem) -> Any,
    private val items: List<VaultItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
