package com.raldarel.app.core.database

/**
 * A trashed copy to bring back: storedName is the copy kept in the trash, originalPath the folder
 * it is restored to. Not a table of AppDatabase.
 */
data class TrashEntity(
    val originalPath: String,
    val storedName: String,
    val displayName: String,
    val mimeType: String,
    val size: Long,
)
