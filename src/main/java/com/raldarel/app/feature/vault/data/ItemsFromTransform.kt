/*
 * Chooses what a collector receives from the row source: one empty list when locked, otherwise
 * every decoded list the mapped flow produces.
 */
package com.raldarel.app.feature.vault.data

import com.raldarel.app.core.database.VaultItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ItemsFromTransform(
    private val source: Flow<List<VaultItemEntity>>,
    private val repository: VaultRepository,
) {
    suspend fun emitFromSource(collector: FlowCollector<List<VaultItem>>, unlocked: Boolean) {
        val items =
            if (!unlocked) {
                // Nothing is decoded while the vault is locked.
                flowOf(emptyList())
            } else {
                ItemsFromMappedFlow(source = source, repository = repository)
            }
        // emitAll suspends until the chosen flow completes; when unlocked, that lasts as long as
        // the source.
        collector.emitAll(items)
    }
}
