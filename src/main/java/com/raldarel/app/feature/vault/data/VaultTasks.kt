/*
 * Runs one long vault operation at a time on the given coroutine scope and reports progress and
 * outcome through a single state flow. Each start method checks busy, sets an in-progress state
 * before launching, and the launched job later replaces it with a finished or failed state.
 * Because busy is read from the current state alone, cancel can free the slot at once by forcing
 * Idle, and acknowledge clears a finished or failed state. Backup and restore wipe the caller's
 * password array in a finally block.
 */
package com.raldarel.app.feature.vault.data

import android.net.Uri
import com.raldarel.app.core.security.CorruptDataException
import com.raldarel.app.core.security.UnsupportedVersionException
import com.raldarel.app.core.security.WrongKeyException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Long-running vault operations (import, export, backup, restore), exposed to
 * the UI as a single observable [state]. One task at a time; a start while
 * [busy] is ignored.
 */
class VaultTasks(
    private val repo: VaultRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Exactly four variants, Importing, Exporting, BackingUp and Restoring, count as running in
     * busy, so a new in-progress variant must be added there too.
     */
    sealed interface State {
        data object Idle : State
        data class Importing(val done: Int, val total: Int) : State
        data class Imported(val report: ImportReport) : State
        data class Exporting(val total: Int) : State
        data class Exported(val report: TransferReport) : State
        data class BackingUp(val done: Int, val total: Int) : State
        data class BackedUp(val report: TransferReport) : State
        data class Restoring(val done: Int, val passwordOk: Boolean) : State
        data class Restored(val report: TransferReport) : State
        data class RestoreFailed(val reason: RestoreError) : State
        data class Failed(val reason: String) : State
    }

    /** Typed restore outcomes. */
    enum class RestoreError { WRONG_PASSWORD, CORRUPT, UNSUPPORTED_VERSION, NO_SPACE, IO }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Holds the most recently launched task and is never cleared, so cancel after completion only
     * resets the state.
     */
    private var job: Job? = null

    val busy: Boolean get() = _state.value.let {
        it is State.Importing || it is State.Exporting ||
            it is State.BackingUp || it is State.Restoring
    }

    fun backup(target: Uri, password: CharArray) {
        // The state is set before launch so that busy turns true at once and a second call returns
        // even before the coroutine has run.
        if (busy) return
        _state.value = State.BackingUp(0, 0)
        job = scope.launch {
            try {
                // The isActive check stops a late callback after cancel from overwriting Idle and
                // making busy true again.
                val report = repo.createBackup(target, password) { done, total ->
                    if (isActive) _state.value = State.BackingUp(done, total)
                }
                _state.value = State.BackedUp(report)
            } catch (e: CancellationException) {
                // Rethrown so the job ends as cancelled rather than reporting Failed over the Idle
                // that cancel already set.
                throw e
            } catch (e: Exception) {
                // Only the exception's simple class name is kept, for example "IOException", not
                // its message.
                _state.value = State.Failed(e.javaClass.simpleName)
            } finally {
                // Runs on success, failure and cancellation, so the caller must not reuse the
                // array afterwards.
                password.fill(' ')
            }
        }
    }

    fun restore(source: Uri, password: CharArray) {
        if (busy) return
        _state.value = State.Restoring(0, passwordOk = false)
        job = scope.launch {
            var unlocked = false
            try {
                val report = repo.restoreBackup(
                    source,
                    password,
                    { done -> _state.value = State.Restoring(done, true) },
                    {
                        unlocked = true
                        // The fourth argument is the unlock callback; it resets done to 0 and
                        // marks the password accepted, while the progress callback above always
                        // reports passwordOk true.
                        _state.value = State.Restoring(0, passwordOk = true)
                    },
                )
                _state.value = State.Restored(report)
            } catch (e: CancellationException) {
                throw e
            } catch (e: WrongKeyException) {
                _state.value = State.RestoreFailed(RestoreError.WRONG_PASSWORD)
            } catch (e: UnsupportedVersionException) {
                _state.value = State.RestoreFailed(RestoreError.UNSUPPORTED_VERSION)
            } catch (e: CorruptDataException) {
                _state.value = State.RestoreFailed(RestoreError.CORRUPT)
            } catch (e: IOException) {
                // ENOSPC in the message means the device ran out of space.
                val isFull = e.message?.contains("ENOSPC") == true
                // A message such as "write failed: ENOSPC" gives NO_SPACE; a null message or one
                // without that token gives IO.
                _state.value = State.RestoreFailed(
                    if (isFull) RestoreError.NO_SPACE else RestoreError.IO,
                )
            } catch (e: Exception) {
                // Any other failure (vault locked, a bad journal entry, a revoked file grant)
                // ends the task too, so busy clears.
                _state.value = State.Failed(e.javaClass.simpleName)
            } finally {
                password.fill(' ')
            }
        }
    }

    fun import_(uris: List<Uri>, albumId: String?) {
        // An empty list returns without touching the state, so no Imported report appears.
        if (busy || uris.isEmpty()) return
        // The total starts as uris.size and is then replaced by whatever total the repository
        // reports.
        _state.value = State.Importing(0, uris.size)
        job = scope.launch {
            try {
                val report = repo.import_(uris, albumId) { done, total ->
                    // After cancel() the item in hand may still finish; its progress must not
                    // bring back a busy state.
                    if (isActive) _state.value = State.Importing(done, total)
                }
                _state.value = State.Imported(report)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State.Failed(e.javaClass.simpleName)
            }
        }
    }

    fun exportToGallery(ids: List<String>) = export(ids) { repo.exportToGallery(ids) }

    fun exportToTree(ids: List<String>, tree: Uri) = export(ids) { repo.exportToTree(ids, tree) }

    /**
     * The ids are used here only for the guard and the count; the block already captures them.
     */
    private fun export(ids: List<String>, block: suspend () -> TransferReport) {
        if (busy || ids.isEmpty()) return
        // Exporting has no done count because neither export call reports progress.
        _state.value = State.Exporting(ids.size)
        job = scope.launch {
            try {
                _state.value = State.Exported(block())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State.Failed(e.javaClass.simpleName)
            }
        }
    }

    fun cancel() {
        job?.cancel()
        // Idle is set without waiting for the job to finish, so a new task may start while the old
        // one is still unwinding.
        _state.value = State.Idle
    }

    /** Returns to [State.Idle] after a finished or failed task, unless one is running. */
    fun acknowledge() {
        // While a task runs, this does nothing, so only a finished, failed or idle state is
        // cleared.
        if (!busy) _state.value = State.Idle
    }
}
