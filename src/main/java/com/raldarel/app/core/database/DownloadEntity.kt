/*
 * Defines the Room row for the downloads table, keyed by a String id and indexed on status so
 * lookups by state can use an index. Only id, url, fileName, mimeType, tempPath, createdAt and
 * updatedAt lack defaults; totalBytes starts at -1, not 0.
 */
package com.raldarel.app.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "downloads", indices = [Index("status")])
data class DownloadEntity(
    @PrimaryKey val id: String,
    val url: String,
    val fileName: String,
    val mimeType: String?,
    val totalBytes: Long = -1L,
    val downloadedBytes: Long = 0L,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val etag: String? = null,
    val lastModified: String? = null,
    val supportsResume: Boolean = false,
    val tempPath: String,
    val destinationUri: String? = null,
    val errorCode: String? = null,
    val errorDetail: String? = null,
    val wifiOnly: Boolean = false,
    val expectedSha256: String? = null,
    val insecure: Boolean = false,
    val bytesPerSecond: Long = 0L,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
)
