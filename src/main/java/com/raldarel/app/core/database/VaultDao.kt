package com.raldarel.app.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Soft delete: a null deletedAt means the item is live, and a set value marks it as in the trash
 * at that time. expired compares that time against a cutoff.
 */
@Dao
interface VaultDao {
    // Los items borrados viven en papelera: las consultas de navegación los excluyen.
    @Query("SELECT * FROM vault_items WHERE deletedAt IS NULL ORDER BY importedAt DESC")
    fun items(): Flow<List<VaultItemEntity>>

    // Papelera de la caja fuerte.
    @Query("SELECT * FROM vault_items WHERE deletedAt IS NOT NULL")
    fun deleted(): Flow<List<VaultItemEntity>>

    // Solo items vivos.
    @Query("SELECT * FROM vault_items WHERE deletedAt IS NULL")
    suspend fun allLive(): List<VaultItemEntity>

    // Todos los items, incluidos los borrados.
    @Query("SELECT * FROM vault_items")
    suspend fun allIncludingDeleted(): List<VaultItemEntity>

    // Borrados anteriores a `before`.
    @Query("SELECT * FROM vault_items WHERE deletedAt IS NOT NULL AND deletedAt < :before")
    suspend fun expired(before: Long): List<VaultItemEntity>

    /**
     * Counts only live rows, leaving out trashed ones.
     */
    @Query("SELECT COUNT(*) FROM vault_items WHERE deletedAt IS NULL")
    fun count(): Flow<Int>

    /**
     * Returns the row even when it is trashed, or null for an unknown id.
     */
    @Query("SELECT * FROM vault_items WHERE id = :id")
    suspend fun item(id: String): VaultItemEntity?

    @Query("SELECT * FROM vault_items WHERE id IN (:ids)")
    suspend fun items(ids: List<String>): List<VaultItemEntity>

    /**
     * SQLite REPLACE deletes the conflicting row and inserts a new one, so every column comes from
     * the passed entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItem(i: VaultItemEntity)

    // Mover a papelera / restaurar (deletedAt = null).
    @Query("UPDATE vault_items SET deletedAt = :at WHERE id IN (:ids)")
    suspend fun setDeleted(ids: List<String>, at: Long?)

    /**
     * Hard delete of live and trashed rows alike, unlike setDeleted.
     */
    @Query("DELETE FROM vault_items WHERE id IN (:ids)")
    suspend fun purge(ids: List<String>)

    // Favoritos.
    @Query("UPDATE vault_items SET favorite = :fav WHERE id IN (:ids)")
    suspend fun setFavorite(ids: List<String>, fav: Boolean)

    // Mover item(s) a un álbum (null = sin álbum).
    @Query("UPDATE vault_items SET albumId = :albumId WHERE id IN (:ids)")
    suspend fun move(ids: List<String>, albumId: String?)

    // Álbum purgado → sus items quedan sin álbum (items fuera de la papelera).
    @Query("UPDATE vault_items SET albumId = NULL WHERE albumId = :id AND deletedAt IS NULL")
    suspend fun detachAlbum(id: String)

    // Purgar todos los items (incluidos borrados).
    @Query("DELETE FROM vault_items")
    suspend fun wipeItems()

    // Álbumes.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAlbum(a: VaultAlbumEntity)

    @Query("DELETE FROM vault_albums")
    suspend fun wipeAlbums()

    /**
     * Leaves items untouched. detachAlbum clears albumId only on live items, so trashed ones keep
     * it.
     */
    @Query("DELETE FROM vault_albums WHERE id = :id")
    suspend fun deleteAlbum(id: String)

    /**
     * Room re-emits this Flow whenever vault_albums changes. allAlbums is the one-shot read.
     */
    @Query("SELECT * FROM vault_albums")
    fun albums(): Flow<List<VaultAlbumEntity>>

    @Query("SELECT * FROM vault_albums")
    suspend fun allAlbums(): List<VaultAlbumEntity>
}
