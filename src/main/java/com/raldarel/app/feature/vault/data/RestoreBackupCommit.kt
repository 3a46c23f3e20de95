package com.raldarel.app.feature.vault.data

import androidx.room.withTransaction
import com.raldarel.app.core.database.BackupRecordEntity
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.database.VaultAlbumEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Commit step of `restoreBackup`: moves the journal entries, then writes
// the new albums, the staged items, a backup record and an operation row
// in one Room transaction. Afterwards the restore is marked committed and
// the journal is finished; the resulting [Result] wraps that last step.
internal class RestoreBackupCommit(
    private val repository: VaultRepository,
    private val entries: List<RestoreJournal.Entry>,
    private val newAlbums: List<VaultAlbumEntity>,
    private val staged: List<Staged>,
    private val bytes: Ref.LongRef,
    private val committed: Ref.BooleanRef,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): Result<Unit> {
        // The journal move runs before and outside the transaction, so it is not rolled back if
        // the transaction fails.
        repository.restoreJournal.move(entries)
        // All these writes commit together or not at all; the backup record and operation row
        // carry staged.size and the shared byte total.
        repository.db.withTransaction {
            for (album in newAlbums) {
                repository.dao.upsertAlbum(album)
            }
            for (sr in staged) {
                repository.dao.upsertItem(sr.entity)
            }
            repository.db.backups().insert(
                BackupRecordEntity(
                    0L,
                    true,
                    staged.size,
                    bytes.element,
                    true,
                    0,
                    System.currentTimeMillis(),
                ),
            )
            repository.db.operations().insert(
                OperationEntity(
                    type = OperationType.BACKUP_RESTORE,
                    title = "",
                    successCount = staged.size,
                    bytes = bytes.element,
                    sensitive = true,
                    timestamp = System.currentTimeMillis(),
                ),
            )
        }
        // This is reached only after the transaction returns; any earlier exception propagates and
        // leaves the flag false.
        committed.element = true
        // A failure in finish comes back as a failed Result rather than a throw, while the rows
        // stay committed.
        return runCatching { repository.restoreJournal.finish() }.map { }
    }
}
