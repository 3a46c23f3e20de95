/*
 * Collects imported URIs with a string each, failed URIs with their error, and a byte total.
 */
package com.raldarel.app.feature.vault.data

import android.net.Uri

data class ImportReport(
    val imported: List<Pair<Uri, String>>,
    val failed: List<Pair<Uri, ImportError>>,
    val bytes: Long,
)
