package com.raldarel.app.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Metadados de um item do cofre: o conteúdo fica em [blobFile] e os
 * metadados vão cifrados em [encMeta].
 */
@Entity(tableName = "vault_items", indices = [Index("albumId"), Index("deletedAt")])
data class VaultItemEntity(
    @PrimaryKey val id: String,
    val albumId: String?,
    val encMeta: ByteArray,        // metadados cifrados
    val blobFile: String,          // nome do arquivo no cofre
    val thumbFile: String?,        // nome do arquivo da miniatura
    val isVideo: Boolean,
    val favorite: Boolean = false,
    val importedAt: Long,
    val deletedAt: Long? = null,   // null enquanto não excluído
)
