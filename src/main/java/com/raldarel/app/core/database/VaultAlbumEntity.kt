package com.raldarel.app.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Álbumes virtuales. `encName` guarda el nombre del álbum cifrado. */
@Entity(tableName = "vault_albums")
data class VaultAlbumEntity(
    @PrimaryKey val id: String,
    val encName: ByteArray,
    val createdAt: Long,
)
