/*
 * Snapshot of a restore run: running flag, done/total progress, and an optional report.
 */
package com.raldarel.app.feature.recovery.data

data class CopyRestoreState(
    val running: Boolean = false,
    val done: Int = 0,
    val total: Int = 0,
    val report: RestoreReport? = null,
)
