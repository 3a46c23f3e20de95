/*
 * Decodes each list of stored rows into vault items, fetching the session key anew per emission
 * and emitting one list for every source emission.
 */
package com.raldarel.app.feature.vault.data

import com.raldarel.app.core.database.VaultItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ItemsFromMappedFlow(
    private val source: Flow<List<VaultItemEntity>>,
    private val repository: VaultRepository,
) : Flow<List<VaultItem>> {
    override suspend fun collect(collector: FlowCollector<List<VaultItem>>) {
        source.collect { rows ->
            val key = runCatching { repository.session.key() }.getOrNull()
            // A key() call that throws counts as no key, giving an empty list instead of an error.
            val mapped =
                if (key == null) {
                    emptyList<VaultItem>()
                } else {
                    try {
                        // Rows that decodeItem returns null for are dropped.
                        rows.mapNotNull { entity -> repository.decodeItem(entity, key) }
                    } finally {
                        // Wipe the key copy once the rows are decoded.
                        key.fill(0)
                    }
                }
            collector.emit(mapped)
        }
    }
}
