/*
 * Maps one backup or restore run to a row in backups, with an id that Room generates when it is
 * left at 0.
 */
package com.raldarel.app.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "backups")
data class BackupRecordEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0,
    val restore: Boolean, val itemCount: Int, val bytes: Long, val success: Boolean,
    val failures: Int, val timestamp: Long)
