package com.raldarel.app.core.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Un elemento recuperable. */
@Entity(tableName = "recovery_results",
    foreignKeys = [ForeignKey(RecoveryScanEntity::class, ["id"],
                              ["scanId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("scanId")])
/**
 * Rows belong to a scan: deleting the scan row also deletes its results through the CASCADE
 * foreign key, and the scanId index serves that lookup. A null restoredUri means the item is still
 * recoverable.
 */
data class RecoveryResultEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val scanId: String,
    val uri: String,                            // content:// / file per source
    val entryPath: String? = null,              // miembro de contenedor (ZIP)
    val displayName: String,
    val mimeType: String,
    val size: Long,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0,
    val modifiedAt: Long = 0,
    val sourceType: RecoverySourceType,
    val evidence: RecoveryEvidence,
    val sourceLabel: String,                    // ruta legible de origen
    val integrity: Integrity,
    val restoredUri: String? = null,            // null = todavía recuperable
)
