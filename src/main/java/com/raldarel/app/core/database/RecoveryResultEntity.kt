package com.raldarel.app.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Un elemento recuperable. */
@Entity(tableName = "recovery_results",
    indices = [Index("scanId")])
/**
 * Rows belong to a scan through scanId (indexed, no foreign key): deleting the scan row leaves its
 * results, which deleteResults removes. A null restoredUri means the item is still recoverable.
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
