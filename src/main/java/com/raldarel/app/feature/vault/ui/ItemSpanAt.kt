/*
 * Adapts a per-item grid span lambda into the (scope, index) form, passing the same scope along
 * with items[index].
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.raldarel.app.feature.vault.data.VaultItem

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, VaultItem) -> GridItemSpan,
    private val items: List<VaultItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
