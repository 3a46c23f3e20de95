/*
 * Holds success and failure counts, a byte total, skipped duplicates and output Uris.
 */
package com.raldarel.app.feature.vault.data

import android.net.Uri

data class TransferReport(
    val success: Int,
    val failed: Int,
    val bytes: Long,
    val skippedDuplicates: Int = 0,
    val outputs: List<Uri> = emptyList(),
)
