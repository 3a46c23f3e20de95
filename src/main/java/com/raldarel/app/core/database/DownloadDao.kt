/*
 * Tracks each download as one row keyed by a string id. upsert creates or replaces the whole row.
 * Later calls patch single fields as progress, status and server details change.
 */
package com.raldarel.app.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface DownloadDao {
    /**
     * REPLACE deletes any existing row with the same id and inserts the new one, so fields not set
     * in e are lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: DownloadEntity)
    @Query("SELECT * FROM downloads WHERE id = :id") suspend fun get(id: String): DownloadEntity?
    @Query("SELECT * FROM downloads ORDER BY updatedAt DESC") fun observeAll(): Flow<List<DownloadEntity>>
    /**
     * Emits null while no row has this id, including after delete.
     */
    @Query("SELECT * FROM downloads WHERE id = :id") fun observe(id: String): Flow<DownloadEntity?>
    /**
     * Each UPDATE writes only the named columns plus updatedAt; an unknown id matches no row and
     * changes nothing without raising an error.
     */
    @Query("UPDATE downloads SET downloadedBytes=:bytes, totalBytes=:total, bytesPerSecond=:speed, updatedAt=:now WHERE id=:id")
    suspend fun progress(id: String, bytes: Long, total: Long, speed: Long, now: Long)
    /**
     * status is bound as its enum name through Converters, and the literal lists in active and
     * clearFinished compare against those names.
     */
    @Query("UPDATE downloads SET status=:status, errorCode=:code, errorDetail=:detail, updatedAt=:now WHERE id=:id")
    suspend fun setStatus(id: String, status: DownloadStatus, code: String?, detail: String?, now: Long)
    @Query("UPDATE downloads SET etag=:etag, lastModified=:modified, totalBytes=:total, supportsResume=:resume, updatedAt=:now WHERE id=:id")
    suspend fun representation(id: String, etag: String?, modified: String?, total: Long, resume: Boolean, now: Long)
    /**
     * Returns only unfinished rows: RUNNING, or QUEUED / WAITING_NETWORK while retrying, oldest first.
     */
    @Query("SELECT * FROM downloads WHERE status IN ('QUEUED','RUNNING','WAITING_NETWORK') ORDER BY createdAt") suspend fun active(): List<DownloadEntity>
    @Query("DELETE FROM downloads WHERE id = :id") suspend fun delete(id: String)
    /**
     * Deletes the finished rows: COMPLETED and CANCELLED.
     */
    @Query("DELETE FROM downloads WHERE status IN ('COMPLETED','CANCELLED')") suspend fun clearFinished()
}
