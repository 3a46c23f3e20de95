package com.raldarel.app.core.database

import androidx.room.Entity

/**
 * One row per uri; size and modifiedAt tell whether the cached hashes still fit the file.
 */
@Entity(
    tableName = "media_hashes",
    primaryKeys = ["uri"],
)
data class MediaHashEntity(
    val uri: String,
    val size: Long,
    val modifiedAt: Long,

    val sha256: String? = null,

    val dHash: Long? = null,
    val sharpness: Double? = null,
)
