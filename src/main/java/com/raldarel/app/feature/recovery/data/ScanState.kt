/*
 * Immutable snapshot of a scan's progress: counts, an optional total and current item, collected
 * errors, and pause, finish, cancel and trash-acknowledged flags.
 */
package com.raldarel.app.feature.recovery.data

data class ScanState(
    val scanId: String? = null,
    val running: Boolean = false,
    val paused: Boolean = false,
    val examined: Int = 0,
    val found: Int = 0,
    val total: Int? = null,
    val current: String? = null,
    val errors: List<ScanError> = emptyList(),
    val finished: Boolean = false,
    val cancelled: Boolean = false,
    val trashAcknowledged: Boolean = false,
)
