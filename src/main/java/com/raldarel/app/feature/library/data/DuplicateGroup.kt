package com.raldarel.app.feature.library.data

import com.raldarel.app.core.storage.MediaItem

/**
 * Un grupo de duplicados de un tipo. [sharpness] está indexado por id y puede estar vacío.
 * Con el mapa vacío, un empate en resolución cae al más reciente.
 */
data class DuplicateGroup(
    val kind: GroupKind,
    val items: List<MediaItem>,
    val sharpness: Map<Long, Double> = emptyMap(),
) {
    /**
     * El que sugerimos conservar: prioriza resolución; con resolución empatada desempata por
     * nitidez y, a igualdad, por el más reciente.
     */
    val suggestedKeep: MediaItem
        get() = items.maxWith(
            compareBy(
                { it.width.toLong() * it.height },
                { sharpness[it.id] ?: 0.0 },
                { it.dateAddedMs },
            )
        )

    /** Bytes liberables si se borra todo menos el sugerido. */
    val reclaimableBytes: Long
        get() = items.sumOf { it.size } - suggestedKeep.size
}
