/*
 * Room row for one finished operation in the history, indexed on timestamp for the newest-first
 * queries; id 0 lets the database assign one.
 */
package com.raldarel.app.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "operations", indices = [Index("timestamp")])
data class OperationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: OperationType,
    val title: String,
    val successCount: Int,
    val failureCount: Int = 0,
    val bytes: Long = 0L,
    val outputUri: String? = null,
    val sensitive: Boolean = false,
    val timestamp: Long,
)
