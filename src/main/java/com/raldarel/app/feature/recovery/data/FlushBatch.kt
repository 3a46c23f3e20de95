package com.raldarel.app.feature.recovery.data

import com.raldarel.app.core.database.RecoveryResultEntity

/** Writes the batched [RecoveryResultEntity] rows to the DAO and clears the batch. */
internal suspend fun flush(batch: ArrayList<RecoveryResultEntity>, scanner: RecoveryScanner) {
    if (batch.isEmpty()) return
    // Passes a copy, so the clear below cannot empty the rows handed over.
    scanner.dao.insertResults(batch.toList())
    batch.clear()
}
