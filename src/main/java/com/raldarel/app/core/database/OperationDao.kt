/*
 * Room access to the operations history: an insert that fails on a clashing row, two newest-first
 * Flow queries and two bulk deletes.
 */
package com.raldarel.app.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OperationDao {
    /**
     * ABORT makes inserting an id already present throw instead of replacing the row; returns the
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(e: OperationEntity): Long

    @Query("SELECT * FROM operations ORDER BY timestamp DESC LIMIT :limit")
    fun recent(limit: Int): Flow<List<OperationEntity>>

    @Query("SELECT * FROM operations ORDER BY timestamp DESC")
    fun all(): Flow<List<OperationEntity>>

    @Query("DELETE FROM operations")
    suspend fun clear()

    /**
     * Clears the history but keeps the rows marked sensitive.
     */
    @Query("DELETE FROM operations WHERE sensitive = 0")
    suspend fun clearNonSensitive()
}
