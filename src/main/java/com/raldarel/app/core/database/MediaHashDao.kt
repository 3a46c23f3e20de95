/*
 * Room access interface for the media_hashes table, with batch upserts and lookups of rows by a
 * list of uris.
 */
package com.raldarel.app.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface MediaHashDao {
    @Upsert
    suspend fun upsert(list: List<MediaHashEntity>)

    @Query("SELECT * FROM media_hashes WHERE uri IN (:uris)")
    suspend fun get(uris: List<String>): List<MediaHashEntity>
}
