/*
 * Rolls back an uncommitted restore in order: journal recovery when prepared, temporary file
 * deletion, then a new backup record stamped with the current time.
 */
package com.raldarel.app.feature.vault.data

import com.raldarel.app.core.database.BackupRecordEntity
import java.io.File
import kotlin.jvm.internal.Ref

// Cleans up after a restore that did not commit.
internal suspend fun rollbackRestore(
    repository: VaultRepository,
    committed: Ref.BooleanRef,
    journalPrepared: Ref.BooleanRef,
    temporary: List<File>
) {
    // A committed restore is left untouched, so none of the steps below run.
    if (committed.element) return
    if (journalPrepared.element) repository.restoreJournal.recover(emptySet())
    temporary.forEach { it.delete() }
    repository.db.backups().insert(BackupRecordEntity(0L, true, 0, 0L, false, 1, System.currentTimeMillis()))
}
