/*
 * Tests RecoveryScanner and RecoveryRestorer against a real AppDatabase, the MediaStore repository
 * and test document trees built over cache folders. A scan is started with a list of sources and
 * followed through scanner.state until it reports finished; rows, counts and errors are then
 * checked in the database. Restores are checked by their copied bytes, the rows' restored uris and
 * the history record. Trash restores go through a system request that the stub store accepts.
 */
package com.raldarel.app.feature.recovery

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.core.database.AppDatabase
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.database.RecoverySourceType
import com.raldarel.app.core.storage.MediaStoreRepository
import com.raldarel.app.feature.recovery.data.Destination
import com.raldarel.app.feature.recovery.data.RecoveryRestorer
import com.raldarel.app.feature.recovery.data.RecoveryScanner
import com.raldarel.app.feature.recovery.data.RecoverySource
import com.raldarel.app.feature.recovery.data.ScanError
import com.raldarel.app.feature.recovery.data.ScanState
import com.raldarel.stubs.StubDevice
import com.raldarel.stubs.StubMediaStore
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The plain Application class stands in for the app's own, so the database, repository and scanner
 * are built here by hand.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecoveryDataTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDatabase.build(ctx)
    private val media = MediaStoreRepository(ctx)
    /**
     * The scan runs in its own IO scope; SupervisorJob keeps one failed child from cancelling the
     * scope.
     */
    private val scanner = RecoveryScanner(ctx, db, media, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    /**
     * Emptied first so files from an earlier test are not scanned.
     */
    private val dir = File(ctx.cacheDir, "picked").apply { deleteRecursively(); mkdirs() }

    @After fun close() = db.close()

    // Pauses the scan the moment it is published as running, before it examines anything.
    private fun pauseOnStart() {
        // Unconfined runs the collector at once on this thread up to its first suspension, so it
        // is already watching when start is called.
        CoroutineScope(Dispatchers.Unconfined).launch { scanner.state.first { it.running }; scanner.pause() }
    }

    /**
     * The state flow keeps its last value, so once a scan has finished this returns at once; a
     * second scan must be waited on by its own id.
     */
    private fun finished(): ScanState = runBlocking { withTimeout(20_000) { scanner.state.first { it.finished } } }

    @Test
    fun scanFindsTrashAndFolderFilesThenRestoresThem() = runBlocking {
        StubDevice.install(ctx)
        val trashed = trashedPhoto(ctx, "beach.jpg", jpeg(3))
        File(dir, "kept.jpg").writeBytes(jpeg(5))
        File(dir, "notes.bin").writeBytes(ByteArray(40) { 7 })
        // A copy under a hidden folder and one under .thumbnails, each expected to get its own
        // evidence type.
        File(dir, ".hidden").mkdirs(); File(dir, ".hidden/old.jpg").writeBytes(jpeg(7))
        File(dir, ".thumbnails").mkdirs(); File(dir, ".thumbnails/t1").writeBytes(jpeg(9))
        val tree = TreeProvider.install(dir)

        scanner.start(listOf(RecoverySource.SystemTrash, RecoverySource.Folder(tree, "Pics")), mediaPermission = true)
        val state = finished()
        val id = state.scanId!!
        assertFalse(state.running)
        assertTrue(state.errors.isEmpty())
        val rows = db.recovery().results(id).first().associateBy { it.displayName }
        // The unrecognised file is left out; the file still in place is listed but not counted as found.
        assertEquals(setOf("beach.jpg", "kept.jpg", "old.jpg", "t1"), rows.keys)
        assertEquals(RecoveryEvidence.TRASHED_BY_SYSTEM, rows["beach.jpg"]!!.evidence)
        assertEquals(RecoverySourceType.MEDIASTORE_TRASH, rows["beach.jpg"]!!.sourceType)
        assertEquals(RecoveryEvidence.HIDDEN_OR_CACHE_COPY, rows["old.jpg"]!!.evidence)
        assertEquals(RecoveryEvidence.THUMBNAIL_COPY, rows["t1"]!!.evidence)
        assertEquals("image/jpeg", rows["t1"]!!.mimeType)
        assertEquals(RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE, rows["kept.jpg"]!!.evidence)
        val scan = db.recovery().scan(id)!!
        // Five files examined (beach.jpg, kept.jpg, notes.bin, old.jpg, t1) and three found:
        // kept.jpg is still in place and notes.bin is not listed.
        assertEquals(listOf(5, 3), listOf(scan.examined, scan.found))
        assertTrue(scan.finishedAt != null && !scan.cancelled)

        // Copies go to a picked folder, verified, and the rows are marked restored.
        val out = File(ctx.cacheDir, "out").apply { deleteRecursively(); mkdirs() }
        val outTree = TreeProvider.install(out)
        val restorer = RecoveryRestorer(ctx, db, media)
        val report = restorer.copyRestore(listOf(rows["old.jpg"]!!, rows["t1"]!!), Destination.Folder(outTree)) { _, _ -> }
        assertEquals(2, report.restored)
        assertArrayEquals(jpeg(7), File(out, "old.jpg").readBytes())
        assertArrayEquals(jpeg(9), File(out, "t1").readBytes())
        // The restored uri points into the picked output tree.
        assertTrue(db.recovery().result(rows["t1"]!!.id)!!.restoredUri!!.startsWith("content://${TreeProvider.AUTHORITY}"))
        val op = db.operations().all().first().single()
        // One history row for the run: two successes, no failures.
        assertEquals(listOf(OperationType.RECOVERY_RESTORE, 2, 0), listOf(op.type, op.successCount, op.failureCount))

        // Trashed media go back through one system request; only rows out of the trash count.
        val sender = restorer.untrashRequest(listOf(rows["beach.jpg"]!!, rows["kept.jpg"]!!))
        // Before the request is accepted the item is still trashed, so none is marked.
        assertTrue(restorer.markUntrashed(listOf(rows["beach.jpg"]!!)).isEmpty())
        // Stands in for the user approving the system request.
        StubMediaStore.accept(sender!!)
        assertEquals(listOf(rows["beach.jpg"]!!.id), restorer.markUntrashed(listOf(rows["beach.jpg"]!!)).map { it.id })
        // The restored uri is the trashed item's own uri.
        assertEquals(trashed.toString(), db.recovery().result(rows["beach.jpg"]!!.id)!!.restoredUri)
    }

    @Test
    fun unreadableSourcesAreRecordedAndTheScanStillFinishes() {
        // A zip with one photo inside, next to sources that cannot be read.
        val zip = File(ctx.cacheDir, "old.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("DCIM/a.jpg")); it.write(jpeg(2)); it.closeEntry() }
        // A tree uri on an authority that no install call here registers; its scan is expected to
        // record FOLDER_ACCESS_LOST.
        val lost = DocumentsContract.buildTreeDocumentUri("com.raldarel.test.gone", "root")
        val tree = TreeProvider.install(dir)
        // mediaPermission false makes the trash give TRASH_PERMISSION, and x.zip was never written
        // into the tree, giving ARCHIVE_UNREADABLE.
        scanner.start(
            listOf(
                RecoverySource.SystemTrash,
                RecoverySource.Folder(lost, "Gone"),
                RecoverySource.Archive(DocumentsContract.buildDocumentUriUsingTree(tree, File(dir, "x.zip").absolutePath), "x.zip"),
                RecoverySource.Archive(Uri.fromFile(zip), "old.zip"),
            ),
            mediaPermission = false,
        )
        val state = finished()
        // Errors come in the order of the sources; the readable zip adds none.
        assertEquals(listOf(ScanError.TRASH_PERMISSION, ScanError.FOLDER_ACCESS_LOST, ScanError.ARCHIVE_UNREADABLE), state.errors)
        val scan = runBlocking { db.recovery().scan(state.scanId!!)!! }
        // Stored as the names joined by commas.
        assertEquals("TRASH_PERMISSION,FOLDER_ACCESS_LOST,ARCHIVE_UNREADABLE", scan.errors)
        val row = runBlocking { db.recovery().results(state.scanId!!).first() }.single()
        // The name is the entry's last segment, the entry path is kept whole and the source label
        // comes from the Archive.
        assertEquals(listOf("a.jpg", "DCIM/a.jpg", "old.zip"), listOf(row.displayName, row.entryPath, row.sourceLabel))
        assertEquals(RecoveryEvidence.ARCHIVED_COPY, row.evidence)
        assertEquals(1, scan.found)
        // A second scan counts from zero.
        scanner.start(listOf(RecoverySource.Archive(Uri.fromFile(zip), "old.zip")), mediaPermission = false)
        // Waits for a finished state with a new id, since the first finished state is still
        // current; found is 1, not 2.
        assertEquals(1, runBlocking { withTimeout(20_000) { scanner.state.first { it.finished && it.scanId != state.scanId } } }.found)
    }

    @Test
    fun pausedScanWaitsAndACancelledOneIsRecorded() {
        repeat(3) { File(dir, "p$it.jpg").writeBytes(jpeg(it + 1)) }
        val tree = TreeProvider.install(dir)
        scanner.pause() // nothing runs yet: no effect
        // Subscribes before start, so the running state is seen as soon as it is published.
        pauseOnStart()
        scanner.start(listOf(RecoverySource.Folder(tree, "Pics")), true)
        runBlocking { withTimeout(10_000) { scanner.state.first { it.paused } } }
        // Gives a scan that ignored the pause time to examine files.
        Thread.sleep(300)
        // The message is the state, to show what was seen on failure.
        assertTrue(scanner.state.value.toString(), scanner.state.value.examined == 0 && !scanner.state.value.finished)
        scanner.resume()
        // After resuming, all three pictures are examined.
        assertEquals(3, finished().examined)

        // Reset returns to idle; a second scan is cancelled while held.
        scanner.reset()
        // Equal to a freshly constructed ScanState.
        assertEquals(ScanState(), scanner.state.value)
        pauseOnStart()
        scanner.start(listOf(RecoverySource.Folder(tree, "Pics")), true)
        runBlocking { withTimeout(10_000) { scanner.state.first { it.paused } } }
        // Cancelling while paused still ends the scan, and the database record is marked
        // cancelled.
        scanner.cancel()
        val state = finished()
        assertTrue(state.cancelled)
        assertTrue(runBlocking { db.recovery().scan(state.scanId!!)!!.cancelled })
    }
}
