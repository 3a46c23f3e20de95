/*
 * Immutable album value holding an id, name and creation time, compared field by field.
 */
package com.raldarel.app.feature.vault.data

data class VaultAlbum(
    val id: String,
    val name: String,
    val createdAt: Long,
)
