/*
 * Gives access to backup history: appending a record and observing all records, newest timestamp
 * first.
 */
package com.raldarel.app.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface BackupDao {
    @Insert suspend fun insert(b: BackupRecordEntity)
    @Query("SELECT * FROM backups ORDER BY timestamp DESC") fun all(): Flow<List<BackupRecordEntity>>
}
