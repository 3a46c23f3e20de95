/*
 * Holds one item's name, type, size, timestamps and optional album, favorite flag, dimensions and
 * duration as a serializable record.
 */
package com.raldarel.app.core.security

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, and by default kotlinx.serialization
 * leaves default values out when encoding.
 */
@Serializable
data class BackupItemMeta(
    val name: String,
    val mime: String,
    val size: Long,
    val createdAt: Long,
    val importedAt: Long,
    val album: String? = null,
    val favorite: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0
)
