/*
 * Exercises each Room DAO of AppDatabase on the Robolectric application context: downloads,
 * operations, media hashes, backups, recovery scans and vault items. Each test writes rows through
 * a DAO and reads them back, either through Flow queries with first() or through suspend getters.
 * The checks pin ordering, filters and which columns each update touches. The shared db is closed
 * after each test; the reopen test closes it early and builds a second instance on the same file.
 */
package com.raldarel.app.core.database

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built per test, since JUnit creates a new instance of the class for each test method.
     */
    private val db = AppDatabase.build(context)

    @After fun close() = db.close()

    /**
     * Id, file name and temp path all derive from the given id, and createdAt and updatedAt share
     * one value.
     */
    private fun download(id: String, status: DownloadStatus, created: Long) = DownloadEntity(
        id = id, url = "https://example.org/$id", fileName = "$id.bin", mimeType = null, status = status,
        tempPath = "/tmp/$id.part", createdAt = created, updatedAt = created,
    )

    @Test
    fun downloadsFilterByStatusUpdateAndClearFinished() = runBlocking {
        val dao = db.downloads()
        // Each row's id is its status name and its timestamp is the status's enum index, so later
        // entries count as newer.
        DownloadStatus.entries.forEachIndexed { i, s -> dao.upsert(download(s.name, s, i.toLong())) }
        // The list shows every row, completed ones included, newest update first.
        assertEquals(DownloadStatus.entries.reversed(), dao.observeAll().first().map { it.status })
        // Unfinished rows are what the startup reconcile re-schedules; PAUSED stays paused.
        assertEquals(listOf("QUEUED", "RUNNING", "WAITING_NETWORK"), dao.active().map { it.id })

        // progress sets the downloaded and total bytes, the speed and updatedAt; the later
        // setStatus at 102 is the updatedAt that stands.
        dao.progress("RUNNING", 500, 1000, 42, 100)
        // representation stores the resume validators checked below: ETag, Last-Modified and the
        // resume flag.
        dao.representation("RUNNING", "\"e\"", "Mon", 1000, true, 101)
        dao.setStatus("RUNNING", DownloadStatus.FAILED, "HTTP_404", "gone", 102)
        val r = dao.observe("RUNNING").first()!!
        assertEquals(listOf(500L, 1000L, 42L, 102L), listOf(r.downloadedBytes, r.totalBytes, r.bytesPerSecond, r.updatedAt))
        assertEquals(listOf("\"e\"", "Mon", true), listOf(r.etag, r.lastModified, r.supportsResume))
        assertEquals(listOf(DownloadStatus.FAILED, "HTTP_404", "gone"), listOf(r.status, r.errorCode, r.errorDetail))

        // Only the five ids listed next survive, FAILED among them; the rest of
        // DownloadStatus.entries is removed.
        dao.clearFinished()
        assertEquals(setOf("QUEUED", "RUNNING", "PAUSED", "WAITING_NETWORK", "FAILED"), dao.observeAll().first().map { it.id }.toSet())
        dao.delete("PAUSED")
        assertNull(dao.get("PAUSED"))
    }

    @Test
    fun databaseFileReopensWithItsSchema() = runBlocking {
        db.downloads().upsert(download("a", DownloadStatus.QUEUED, 1))
        // Closing first releases the file so the second build opens it afresh; @After still calls
        // close on this closed instance.
        db.close()
        // A second instance on the same file passes Room's identity and table validation.
        val again = AppDatabase.build(context)
        try {
            assertEquals("a", again.downloads().get("a")?.id)
        } finally {
            again.close()
        }
    }

    @Test
    fun operationsNewestFirstAndClearKeepsSensitive() = runBlocking {
        val dao = db.operations()
        dao.insert(OperationEntity(type = OperationType.DOWNLOAD, title = "old", successCount = 1, timestamp = 1))
        dao.insert(OperationEntity(type = OperationType.VAULT_IMPORT, title = "secret", successCount = 2, sensitive = true, timestamp = 2))
        dao.insert(OperationEntity(type = OperationType.GIF, title = "new", successCount = 1, timestamp = 3))
        // recent orders by timestamp, newest first, and takes the limit, so of timestamps 1, 2 and
        // 3 it returns 3 then 2.
        assertEquals(listOf("new", "secret"), dao.recent(2).first().map { it.title })
        // clearNonSensitive keeps rows flagged sensitive; clear then removes every row.
        dao.clearNonSensitive()
        assertEquals(listOf("secret"), dao.all().first().map { it.title })
        dao.clear()
        assertEquals(0, dao.all().first().size)
    }

    @Test
    fun mediaHashesKeepOneRowPerUri() = runBlocking {
        val dao = db.mediaHashes()
        // u1 first has a sha256; the second upsert of u1, which has none, replaces the whole row,
        // so sha256 reads back as null. u3 has no row and is simply absent from get.
        dao.upsert(listOf(MediaHashEntity("u1", 10, 1, sha256 = "a"), MediaHashEntity("u2", 20, 1)))
        // An edited file (new size and time) replaces its row instead of adding one.
        dao.upsert(listOf(MediaHashEntity("u1", 11, 2, dHash = 7L, sharpness = 1.5)))
        val rows = dao.get(listOf("u1", "u3"))
        assertEquals(listOf(MediaHashEntity("u1", 11, 2, null, 7L, 1.5)), rows)
    }

    @Test
    fun backupsNewestFirst() = runBlocking {
        val dao = db.backups()
        dao.insert(BackupRecordEntity(restore = false, itemCount = 3, bytes = 30, success = true, failures = 0, timestamp = 1))
        dao.insert(BackupRecordEntity(restore = true, itemCount = 2, bytes = 20, success = false, failures = 1, timestamp = 2))
        // Newest first: the restore at timestamp 2 comes before the backup at 1.
        assertEquals(listOf(true, false), dao.all().first().map { it.restore })
    }

    @Test
    fun recoveryScansResultsAndRestoreMark() = runBlocking {
        val dao = db.recovery()
        dao.insertScan(RecoveryScanEntity("s1", "MEDIASTORE_TRASH", startedAt = 1))
        dao.insertScan(RecoveryScanEntity("s2", "ARCHIVE", startedAt = 2))
        // Inserting s1 again replaces its row, so scan returns finishedAt 5 and scans holds no
        // duplicate.
        dao.insertScan(RecoveryScanEntity("s1", "MEDIASTORE_TRASH", startedAt = 1, finishedAt = 5, found = 2))
        assertEquals(listOf("s2", "s1"), dao.scans().first().map { it.id })
        assertEquals(5L, dao.scan("s1")?.finishedAt)
        fun result(name: String, modified: Long) = RecoveryResultEntity(
            scanId = "s1", uri = "content://x/$name", displayName = name, mimeType = "image/jpeg", size = 1,
            modifiedAt = modified, sourceType = RecoverySourceType.MEDIASTORE_TRASH,
            evidence = RecoveryEvidence.TRASHED_BY_SYSTEM, sourceLabel = "Trash", integrity = Integrity.VALID,
        )
        dao.insertResults(listOf(result("a", 1), result("b", 2)))
        val results = dao.results("s1").first()
        // Results come newest first, so b (modified at 2) precedes a (modified at 1), and
        // results[1] is a.
        assertEquals(listOf("b", "a"), results.map { it.displayName })
        dao.markRestored(results[1].id, "content://restored/a")
        assertEquals("content://restored/a", dao.result(results[1].id)?.restoredUri)
        // Row ids are assigned on insert, so they are taken from the rows read back.
        assertEquals(2, dao.resultsByIds(results.map { it.id }).size)
        dao.deleteResults("s1")
        dao.deleteScan("s1")
        assertEquals(0, dao.results("s1").first().size)
        assertNull(dao.scan("s1"))
    }

    @Test
    fun vaultTrashFavouritesAlbumsAndWipe() = runBlocking {
        val dao = db.vault()
        // Each item's importedAt follows its creation order, 1 to 3.
        fun item(id: String, at: Long) = VaultItemEntity(id, null, byteArrayOf(1, 2), "$id.bin", null, false, importedAt = at)
        dao.upsertItem(item("a", 1))
        dao.upsertItem(item("b", 2))
        dao.upsertItem(item("c", 3))
        dao.setDeleted(listOf("a"), 100)
        dao.setDeleted(listOf("b"), 200)
        // A null deletion time restores b, leaving only a in the trash.
        dao.setDeleted(listOf("b"), null)
        dao.setFavorite(listOf("c"), true)
        dao.upsertAlbum(VaultAlbumEntity("al", byteArrayOf(9), 5))
        dao.move(listOf("c"), "al")
        // Live items, with a excluded as deleted, come newest import first: c (3) before b (2).
        assertEquals(listOf("c", "b"), dao.items().first().map { it.id })
        assertEquals(listOf("a"), dao.deleted().first().map { it.id })
        assertEquals(2, dao.count().first())
        // expired returns trashed rows deleted strictly before the cutoff: a was deleted at 100,
        // so 101 returns it and 100 does not.
        assertEquals(listOf("a"), dao.expired(101).map { it.id })
        assertEquals(0, dao.expired(100).size)
        val c = dao.item("c")!!
        assertEquals(listOf(true, "al"), listOf(c.favorite, c.albumId))
        assertArrayEquals(byteArrayOf(9), dao.albums().first().single().encName)
        // detachAlbum clears albumId on the album's items before deleteAlbum removes the album
        // row.
        dao.detachAlbum("al")
        dao.deleteAlbum("al")
        assertNull(dao.item("c")!!.albumId)
        assertEquals(0, dao.allAlbums().size)
        // purge removes a outright, unlike setDeleted, so only b and c remain even among deleted
        // rows.
        dao.purge(listOf("a"))
        assertEquals(listOf("b", "c"), dao.allIncludingDeleted().map { it.id }.sorted())
        dao.wipeItems()
        assertEquals(0, dao.allLive().size)
    }
}
