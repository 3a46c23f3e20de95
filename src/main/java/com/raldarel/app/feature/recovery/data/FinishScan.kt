package com.raldarel.app.feature.recovery.data

import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoveryScanEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/** Final flush + scan summary persisted to DB, then scan state marked finished. */
internal suspend fun finishScan(
    scanner: RecoveryScanner,
    id: String,
    sources: List<RecoverySource>,
    started: Long,
    cancelled: Ref.BooleanRef,
    batch: ArrayList<RecoveryResultEntity>,
) {
    // The finally block still clears running for this scan if the flush or insert throws.
    try {
        // Leftover batched rows are written before the summary row.
        flush(batch, scanner)
        // If a newer scan owns the state, the summary records zero counts for this id.
        val cur = scanner._state.value.takeIf { it.scanId == id } ?: ScanState(id)
        scanner.dao.insertScan(
            RecoveryScanEntity(
                id = id,
                sources = sources.joinToString(",") { src -> src.javaClass.simpleName },
                startedAt = started,
                finishedAt = System.currentTimeMillis(),
                examined = cur.examined,
                found = cur.found,
                cancelled = cancelled.element,
                errors = cur.errors.joinToString(",").ifEmpty { null },
            ),
        )
    } finally {
        // Only the state of this scan is marked finished; a newer scan is left untouched.
        scanner._state.update {
            if (it.scanId == id) {
                // Uses the same cancelled flag stored in the summary.
                it.copy(running = false, current = null, finished = true, cancelled = cancelled.element)
            } else {
                it
            }
        }
    }
}
