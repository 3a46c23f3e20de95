/*
 * Immutable item value with an id, optional album id, metadata, video and favorite flags, and
 * times.
 */
package com.raldarel.app.feature.vault.data

data class VaultItem(
    val id: String,
    val albumId: String?,
    val meta: VaultItemMeta,
    val isVideo: Boolean,
    val favorite: Boolean,
    val importedAt: Long,
    val deletedAt: Long?,
)
