package com.raldarel.app.feature.recovery.data

import android.content.ContentResolver
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.common.BoundedZipInputStream
import com.raldarel.app.core.common.FileNames
import com.raldarel.app.core.database.AppDatabase
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoverySourceType
import com.raldarel.app.core.storage.MediaStoreRepository
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Restores recovery results:
 *
 *  - **Untrash** goes through one system request for the whole batch. The screen confirms,
 *    then calls [markUntrashed] to verify.
 *  - **Copy** runs in the app container's scope alongside [RecoveryService], so it survives
 *    leaving the Recovery screen; the run state is held here so a returning screen shows the
 *    live run and the final report instead of a blank one. Cancel is explicit.
 *  - **Copies must verify.** Source and output are hashed while copying; after writing, the
 *    file is re-read and hashed again. Only a digest match marks the row restored.
 */
class RecoveryRestorer(
    private val context: Context,
    private val db: AppDatabase,
    private val media: MediaStoreRepository,
) {
    private val resolver get() = context.contentResolver

    /** Copy-run state, held here so the screen observes, not owns, the run. */
    private val _copyState = MutableStateFlow(CopyRestoreState())
    val copyState: StateFlow<CopyRestoreState> = _copyState.asStateFlow()

    private var copyJob: Deferred<RestoreReport>? = null

    /** Cancels the running copy, if any. */
    fun cancelCopy() {
        copyJob?.cancel()
    }

    /** Clears the finished report. No-op while a run is live (use cancel for that). */
    fun dismissReport() {
        if (!_copyState.value.running) _copyState.value = CopyRestoreState()
    }

    /**
     * Copies selected results to [dest]. The app container's restorer runs the copy in the
     * container scope so leaving the screen never kills it; a second copy while another is live
     * is rejected with a "BUSY" result for every item.
     */
    suspend fun copyRestore(
        items: List<RecoveryResultEntity>,
        dest: Destination,
        onProgress: (done: Int, total: Int) -> Unit,
    ): RestoreReport {
        val container = (context.applicationContext as? RaldaRelApp)?.container
        // Only the app container's own restorer runs the hosted copy; any other instance runs
        // the work directly.
        if (container?.restorer !== this) return copyRestoreInternal(items, dest, onProgress)
        // The busy check and the copyJob assignment share this lock, so two concurrent calls
        // cannot both start; a second caller gets BUSY and never waits.
        return synchronized(this) {
            copyJob?.let { if (it.isActive) {
                return RestoreReport(items.map { RestoreItemResult(it.id, it.displayName, false, null, reason = "BUSY") }, dest)
            } }
            _copyState.value = CopyRestoreState(running = true, total = items.size)
            // Without the background service the copy is not started; every item is reported
            // BACKGROUND_UNAVAILABLE (nothing copied).
            if (!RecoveryService.start(context)) {
                // Undoes the running state set above, so the screen never shows a run that did not
                // start.
                _copyState.value = CopyRestoreState()
                return RestoreReport(items.map { RestoreItemResult(it.id, it.displayName, false, null, reason = "BACKGROUND_UNAVAILABLE") }, dest)
            }
            // The container scope is independent of the screen's lifecycle; the cancel point is cancelCopy().
            val d = container!!.scope.async(Dispatchers.IO) {
                try {
                    val report = copyRestoreInternal(items, dest) { done, total ->
                        _copyState.value = CopyRestoreState(running = true, done = done, total = total)
                        // Called on an IO thread, and still called after the calling screen has
                        // gone.
                        onProgress(done, total)
                    }
                    // A report state has running false, so the report stays visible until
                    // dismissReport.
                    _copyState.value = CopyRestoreState(report = report)
                    // Reset only a state that is still marked running.
                    if (_copyState.value.running) _copyState.value = CopyRestoreState()
                    report
                } catch (t: Throwable) {
                    // Clears a stuck running state on failure or cancel; the rethrow reaches the
                    // awaiting caller.
                    if (_copyState.value.running) _copyState.value = CopyRestoreState()
                    throw t
                }
            }
            // The job lives in the container scope, so cancelling the caller cancels only its
            // await; the copy goes on until cancelCopy.
            copyJob = d
            d
        }.await()
    }

    /** One request for every MediaStore item that was moved to Trash. */
    fun untrashRequest(items: List<RecoveryResultEntity>): IntentSender? {
        val uris = items.filter { it.sourceType == RecoverySourceType.MEDIASTORE_TRASH }.map { Uri.parse(it.uri) }
        return media.trashRequest(uris, false)
    }

    /** After the user confirms the request: keeps the rows that are no longer trashed and marks them restored. */
    suspend fun markUntrashed(items: List<RecoveryResultEntity>): List<RecoveryResultEntity> = withContext(Dispatchers.IO) {
        // IS_TRASHED and QUERY_ARG_MATCH_TRASHED need API 30, so below R nothing is marked and
        // every item counts as failed.
        val restored = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) emptyList() else items.filter { r ->
            runCatching {
                val uri = Uri.parse(r.uri)
                // True only when the row is found with IS_TRASHED 0. MATCH_INCLUDE returns a
                // still-trashed row instead of hiding it; a missing row or failed query counts as
                // not restored.
                resolver.query(
                    uri, arrayOf(MediaStore.MediaColumns.IS_TRASHED),
                    Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) }, null,
                )?.use { c -> c.moveToFirst() && c.getInt(0) == 0 } ?: false
            }.getOrDefault(false)
        }
        (context.applicationContext as? RaldaRelApp)?.container?.telemetry?.count("recovery_restore_ok", restored.size)
        restored.forEach { db.recovery().markRestored(it.id, it.uri) }
        // Written whenever items is non-empty, even with nothing restored; failedCount also
        // includes items that were not MediaStore trash.
        if (items.isNotEmpty()) {
            db.operations().insert(
                OperationEntity(
                    type = OperationType.RECOVERY_RESTORE,
                    title = restored.firstOrNull()?.displayName ?: "", successCount = restored.size,
                    failureCount = items.size - restored.size, bytes = restored.sumOf { it.size },
                    timestamp = System.currentTimeMillis(),
                ),
            )
        }
        restored
    }

    private suspend fun copyRestoreInternal(
        items: List<RecoveryResultEntity>,
        dest: Destination,
        onProgress: (done: Int, total: Int) -> Unit,
    ): RestoreReport = withContext(Dispatchers.IO) {
        val results = buildList {
            items.forEachIndexed { i, r ->
                coroutineContext.ensureActive()
                // Reports items finished before this one: 3 items give 0, 1, 2, then 3 after the
                // loop.
                onProgress(i, items.size)
                add(restoreOne(r, dest))
            }
        }
        onProgress(items.size, items.size)
        val okItems = results.filter { it.ok }
        (context.applicationContext as? RaldaRelApp)?.container?.telemetry?.let { tl ->
            tl.count("recovery_restore_ok", okItems.size)
            tl.count("recovery_restore_fail", results.size - okItems.size)
            // Counted once per run that had any failure.
            if (results.size > okItems.size) tl.count("error:recovery")
        }
        // A cancelled run throws out of the loop above, so it writes no operation row and no
        // telemetry.
        if (results.isNotEmpty()) db.operations().insert(
            OperationEntity(
                type = OperationType.RECOVERY_RESTORE,
                title = okItems.firstOrNull()?.name ?: "", successCount = okItems.size, failureCount = results.size - okItems.size,
                bytes = items.filter { r -> okItems.any { it.id == r.id } }.sumOf { it.size },
                outputUri = okItems.firstOrNull()?.output?.toString(),
                timestamp = System.currentTimeMillis(),
            ),
        )
        RestoreReport(results, dest)
    }

    /**
     * The restorable byte source for a result. `USER_FOLDER` finds with a `file://` uri are
     * opened through [SharedStorageAccess]; everything else resolves its content uri. ZIP
     * entries are then read with the bounded reader, which is closed when the entry is missing
     * or reading fails.
     */
    private fun openSource(r: RecoveryResultEntity, checkActive: () -> Unit): InputStream? {
        val srcUri = Uri.parse(r.uri)
        val raw = if (srcUri.scheme == "file" && r.sourceType == RecoverySourceType.USER_FOLDER)
            SharedStorageAccess.openSharedFile(context, srcUri)
        else
            resolver.openInputStream(srcUri)
        if (raw == null) return null
        if (r.entryPath == null) return raw
        // An already buffered stream is not wrapped twice.
        val zis = BoundedZipInputStream(if (raw is BufferedInputStream) raw else
            BufferedInputStream(raw), checkActive = checkActive)
        return try {
            while (true) {
                val e = zis.nextEntry ?: break
                // The stream is returned positioned at the first entry with this name; the caller
                // closes it, which also closes raw.
                if (e.name == r.entryPath) return zis
            }
            // A missing entry gives null, which copySource turns into a "source unavailable"
            // IOException, reported as IO.
            zis.close()
            null
        } catch (e: Exception) {
            zis.close()
            throw e
        }
    }

    private suspend fun restoreOne(r: RecoveryResultEntity, dest: Destination): RestoreItemResult {
        val name = FileNames.sanitize(r.displayName, "recovered")
        // Captured so the non-suspending copy loops can check cancellation.
        val active = coroutineContext
        // Never commit (markRestored) or report ok unless the bytes read back from the written
        // file match the sha256. A verify failure deletes the output and is reported failed, so
        // the result stays unrestored and retryable.
        val srcHash = MessageDigest.getInstance("SHA-256")
        val outHash = MessageDigest.getInstance("SHA-256")
        var createdUri: Uri? = null
        var committed = false
        try {
            val uri = when (dest) {
                is Destination.Gallery -> media.saveNew(name, r.mimeType, "Recovered") { output ->
                    if (!copySource(r, srcHash, active, outHash, output)) throw IOException("source unavailable")
                }
                is Destination.Folder -> {
                    val tree = DocumentFile.fromTreeUri(context, dest.tree) ?: throw IOException("destination unavailable")
                    // Picks a name not yet in the tree, so an existing file is never overwritten.
                    val target = FileNames.resolveConflict(name) { tree.findFile(it) != null }
                    val created = tree.createFile(r.mimeType, target) ?: throw IOException("cannot create file")
                    try {
                        // A null stream throws here and is handled like any write failure: the
                        // file is deleted and the item is reported IO.
                        val out = resolver.openOutputStream(created.uri, "w")!!
                        out.use { if (!copySource(r, srcHash, active, outHash, it)) throw IOException("source unavailable") }
                    } catch (e: Exception) {
                        // The folder file is deleted here because createdUri is not yet set on
                        // this path, so the outer deleteCreated cannot reach a half-written file.
                        created.delete()
                        throw e
                    }
                    created.uri
                }
            }
            // From here on, any failure deletes the written output through deleteCreated unless it
            // was committed.
            createdUri = uri
            // Re-read the written file and hash it (streaming, constant memory) vs source & stream.
            val srcDigest = srcHash.digest()
            val outDigest = outHash.digest()
            val reread = MessageDigest.getInstance("SHA-256")
            resolver.openInputStream(uri)?.use { ins ->
                DigestInputStream(ins, reread).use { d -> val b = ByteArray(64 * 1024); while (active.ensureActive().let { d.read(b) } >= 0) {} }
            }
            val readDigest = reread.digest()
            // Both the streamed output and the re-read file must match the source digest.
            val ok = MessageDigest.isEqual(srcDigest, outDigest) && MessageDigest.isEqual(srcDigest, readDigest)
            if (!ok) {
                runCatching { resolver.delete(uri, null, null) } // never keep/commit a mismatched copy
                return RestoreItemResult(r.id, name, false, null, reason = "VERIFY_FAILED")
            }
            // The row is flipped only here, after the output is fully written and verified.
            // NonCancellable: a cancel arriving between verify and commit must not abandon a
            // verified restore.
            withContext(NonCancellable) {
                // If markRestored throws, committed stays false and the catch below deletes the
                // verified output, so no output survives without its row flipped.
                db.recovery().markRestored(r.id, uri.toString())
                committed = true
            }
            return RestoreItemResult(r.id, name, true, uri, null)
        } catch (c: CancellationException) {
            // A cancel must not leave an unverified output behind; a committed output is kept.
            deleteCreated(createdUri, committed)
            // Rethrown before the broader catches, so a cancel stops the run instead of becoming a
            // failed item; cancellation is checked before each item and inside every copy and
            // re-read loop.
            throw c
        } catch (_: SecurityException) {
            deleteCreated(createdUri, committed)
            return RestoreItemResult(r.id, name, false, null, reason = "PERMISSION")
        } catch (e: IOException) {
            deleteCreated(createdUri, committed)
            // No space is detected only from the exception message text.
            val reason = if (e.message?.let { it.contains("ENOSPC") || it.contains("No space", ignoreCase = true) } == true) "NO_SPACE" else "IO"
            return RestoreItemResult(r.id, name, false, null, reason = reason)
        } catch (_: Exception) { // unknown source failure
            deleteCreated(createdUri, committed)
            return RestoreItemResult(r.id, name, false, null, reason = "IO")
        }
    }

    private fun deleteCreated(uri: Uri?, committed: Boolean) {
        if (!committed && uri != null) runCatching { resolver.delete(uri, null, null) }
    }

    /** Copies the source (a recorded uri, or a ZIP entry) to [o], hashing both sides. */
    private fun copySource(r: RecoveryResultEntity, srcHash: MessageDigest, cc: CoroutineContext, outHash: MessageDigest, o: OutputStream): Boolean {
        val src = openSource(r) { cc.ensureActive() } ?: return false
        // Hash while copying in one streaming pass (constant memory, no whole-file ByteArray).
        // The output stream itself is left open for the caller.
        DigestInputStream(src, srcHash).use { din ->
            val dout = DigestOutputStream(o, outHash)
            val buf = ByteArray(64 * 1024)
            while (true) { cc.ensureActive(); val n = din.read(buf); if (n < 0) break; dout.write(buf, 0, n) }
            // Flushes the digest wrapper into o; o stays open for its owner, while use closes the
            // source.
            dout.flush()
        }
        return true
    }
}
