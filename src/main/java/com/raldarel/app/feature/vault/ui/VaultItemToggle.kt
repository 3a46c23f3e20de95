/*
 * Click handler that flips one item's id in the selection: sel true removes it, false adds it,
 * building a new set.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.feature.vault.data.VaultItem

internal class VaultItemToggle(
    private val sel: Boolean,
    private val item: VaultItem,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = if (sel) selected.value - item.id else selected.value + item.id
    }
}
