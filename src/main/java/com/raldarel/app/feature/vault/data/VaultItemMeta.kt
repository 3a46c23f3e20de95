package com.raldarel.app.feature.vault.data

import kotlinx.serialization.Serializable

/**
 * Per-item metadata of a vault entry.
 *
 * [originalDate], [width], [height] and [durationMs] default to 0, so metadata written
 * without them still decodes.
 */
@Serializable
data class VaultItemMeta(
    val name: String,
    val mime: String,
    val size: Long,
    val sha256: String,
    val originalDate: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0,
)
