package com.raldarel.app.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Un escaneo: registro persistente. */
@Entity(tableName = "recovery_scans")
data class RecoveryScanEntity(
    @PrimaryKey val id: String,
    val sources: String,                        // enumNames separados por coma
    val startedAt: Long,
    val finishedAt: Long? = null,
    val examined: Int = 0,                      // objetos inspeccionados
    val found: Int = 0,                         // candidatos a listar
    val cancelled: Boolean = false,
    val errors: String? = null,
)
