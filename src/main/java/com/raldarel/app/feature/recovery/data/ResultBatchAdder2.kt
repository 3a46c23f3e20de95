package com.raldarel.app.feature.recovery.data

import com.raldarel.app.core.database.RecoveryResultEntity
import kotlinx.coroutines.flow.update

/** Writes the batched [RecoveryResultEntity] rows to the DAO and clears the batch. */
internal suspend fun flush(batch: ArrayList<RecoveryResultEntity>, scanner: RecoveryScanner) {
    if (batch.isEmpty()) return
    // Passes a copy, so the clear below cannot empty the rows handed over.
    scanner.dao.insertResults(batch.toList())
    batch.clear()
}

/** Dedupes by fileUri, appends to [batch], and triggers a [flush] at the threshold. */
internal suspend fun add(
    seen: HashSet<String>,
    batch: ArrayList<RecoveryResultEntity>,
    scanner: RecoveryScanner,
    entity: RecoveryResultEntity,
    msKind: String,
) {
    // A fileUri already seen is dropped before counting, so found counts each file once.
    if (!seen.add(entity.fileUri)) return
    // Absent kinds start at zero, so the first hit records 1.
    scanner._state.update { it.copy(found = it.found + 1, kindCounts = it.kindCounts + (msKind to (it.kindCounts[msKind] ?: 0) + 1)) }
    batch.add(entity)
    // Flushes when the batch reaches FLUSH_THRESHOLD, bounding rows held between writes.
    if (batch.size >= FLUSH_THRESHOLD) flush(batch, scanner)
}
