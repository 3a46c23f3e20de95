/*
 * Bundles a URI with a vault ID, a SHA-256 string and a size.
 */
package com.raldarel.app.feature.vault.data

import android.net.Uri

data class GalleryOriginalMatch(
    val uri: Uri,
    val vaultId: String,
    val sha256: String,
    val size: Long,
)
