package com.raldarel.app.core.database

import androidx.room.Entity

/**
 * Size and modifiedAt are in the key, so an edited file gets a new row.
 */
@Entity(
    tableName = "media_hashes",
    primaryKeys = ["uri", "size", "modifiedAt"],
)
data class MediaHashEntity(
    val uri: String,
    val size: Long,
    val modifiedAt: Long,

    val sha256: String? = null,

    val dHash: Long? = null,
    val sharpness: Double? = null,
)
