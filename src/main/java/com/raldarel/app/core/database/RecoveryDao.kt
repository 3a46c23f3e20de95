/*
 * Room access to recovery scans and their results. Scans and result lists are inserted with
 * REPLACE, results are read per scan with the most recently modified first, and single results can
 * be fetched by id. Results and scans are removed by separate queries keyed on the scan id.
 */
package com.raldarel.app.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecoveryDao {
    /**
     * A scan whose primary key already exists replaces the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertScan(s: RecoveryScanEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertResults(r: List<RecoveryResultEntity>)

    @Query("SELECT * FROM recovery_scans ORDER BY startedAt DESC")
    fun scans(): Flow<List<RecoveryScanEntity>>

    /**
     * Re-emits whenever recovery_results changes, even for rows of other scans.
     */
    @Query("SELECT * FROM recovery_results WHERE scanId = :scanId ORDER BY modifiedAt DESC")
    fun results(scanId: String): Flow<List<RecoveryResultEntity>>

    /**
     * Null when no result has this id.
     */
    @Query("SELECT * FROM recovery_results WHERE id = :id")
    suspend fun result(id: Long): RecoveryResultEntity?

    @Query("SELECT * FROM recovery_results WHERE id IN (:ids)")
    suspend fun resultsByIds(ids: List<Long>): List<RecoveryResultEntity>

    /**
     * Changes only restoredUri; an unknown id updates no row and raises no error.
     */
    @Query("UPDATE recovery_results SET restoredUri = :uri WHERE id = :id")
    suspend fun markRestored(id: Long, uri: String)

    /**
     * Removes only the results; the scan row stays until deleteScan is called.
     */
    @Query("DELETE FROM recovery_results WHERE scanId = :scanId")
    suspend fun deleteResults(scanId: String)

    @Query("DELETE FROM recovery_scans WHERE id = :scanId")
    suspend fun deleteScan(scanId: String)

    @Query("SELECT * FROM recovery_scans WHERE id = :id")
    suspend fun scan(id: String): RecoveryScanEntity?
}
