package com.raldarel.app.feature.recovery.data

import android.net.Uri

/** Outcome of one restored item; [reason] is an error code when not [ok]. */
data class RestoreItemResult(
    val id: Long,
    val name: String,
    val ok: Boolean,
    val output: Uri?,
    val reason: String?,
)

/** Outcome of a restore run; [destination] is null for the system untrash path. */
data class RestoreReport(
    val results: List<RestoreItemResult>,
    val destination: Destination?,
) {
    val restored: Int get() = results.count { it.ok }
    val failed: Int get() = results.size - restored
}
