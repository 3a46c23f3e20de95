/*
 * Adapts a per-item content-type lambda into an index-based one by reading items[index].
 */
package com.raldarel.app.feature.vault.ui

import com.raldarel.app.feature.vault.data.VaultItem

internal class ItemContentTypeAt(
    private val contentType: (VaultItem) -> Any?,
    private val items: List<VaultItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
