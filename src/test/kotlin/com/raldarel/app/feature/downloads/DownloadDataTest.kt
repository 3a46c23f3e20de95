/*
 * Exercises the downloads feature through the app container with a local FileServer. It covers URL
 * analysis, resuming a partial temp file with a Range request, URL checks on redirect hops,
 * repository actions on a row, rescheduling on reconcile, the error for a social link, and
 * NativeJs output. Workers are built with TestListenableWorkerBuilder and run directly, so each
 * test reads the row right after doWork. The partial directory gets StatFs figures so space
 * queries on it return values under Robolectric.
 */
package com.raldarel.app.feature.downloads

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.common.UrlValidator
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.feature.downloads.data.Analysis
import com.raldarel.app.feature.downloads.data.AnalyzeError
import com.raldarel.app.feature.downloads.data.AnalyzeException
import com.raldarel.app.feature.downloads.data.DownloadWorker
import com.raldarel.app.feature.downloads.data.NativeJs
import java.io.File
import java.util.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DownloadDataTest {
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    private val c get() = app.container
    /**
     * 150,000 bytes from seed 7. The server serves them, and the saved file must match them.
     */
    private val bytes = ByteArray(150_000).also { Random(7).nextBytes(it) }
    private val server = FileServer(bytes)

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ShadowStatFs.registerStats(c.downloads.partialDir, 100_000, 100_000, 100_000)
    }

    @After fun tearDown() = server.close()

    private fun analyse(url: String, cleartext: Boolean = true) = runBlocking { c.analyzer.analyze(url, cleartext) }

    private fun runWorker(id: String): ListenableWorker.Result = runBlocking {
        // Runs the worker inline with the row id as input, without going through WorkManager's
        // queue.
        TestListenableWorkerBuilder<DownloadWorker>(app).setInputData(workDataOf(DownloadWorker.KEY_ID to id)).build().doWork()
    }

    private fun row(id: String) = runBlocking { c.db.downloads().get(id) }

    @Test
    fun partialFileResumesWithRangeToTheSameBytes() = runBlocking {
        val a = analyse(server.url()).getOrThrow()
        assertEquals("report.pdf", a.fileName)
        assertEquals(bytes.size.toLong(), a.sizeBytes)
        // The analysis must report resume support, or the worker would have no reason to send a
        // Range.
        assertTrue(a.supportsResume)
        val id = c.downloads.enqueue(a, a.fileName, false, null)
        // Writes the first 60,000 bytes to the row's temp path, like an interrupted download.
        File(row(id)!!.tempPath).writeBytes(bytes.copyOf(60_000))

        val result = runWorker(id)
        // The row's string is the failure message, so a failed run shows its state.
        assertEquals(row(id).toString(), ListenableWorker.Result.success(), result)
        val get = server.requests.last()
        // The resume starts at byte 60,000, and If-Range carries the ETag "v1". Under HTTP
        // If-Range, the server sends only the rest if the file is unchanged.
        assertEquals("bytes=60000-", get.headers["Range"])
        assertEquals("\"v1\"", get.headers["If-Range"])
        val done = row(id)!!
        assertEquals(DownloadStatus.COMPLETED, done.status)
        val saved = app.contentResolver.openInputStream(Uri.parse(done.destinationUri))!!.use { it.readBytes() }
        // The saved file equals all 150,000 bytes: the 60,000 already written plus the 90,000
        // fetched.
        assertArrayEquals(bytes, saved)
        // A completed download also appears among the recent operations.
        assertTrue(c.db.operations().recent(20).first().any { it.title == "report.pdf" })
    }

    @Test
    fun redirectHopsAreChecked() {
        FileServer(bytes, redirects = mapOf("/to-loopback" to "http://127.0.0.1:9/x")).use { s ->
            // Each hop passes the URL policy before it is requested: a loopback target is refused.
            val e = analyse(s.url("/to-loopback")).exceptionOrNull() as AnalyzeException
            assertEquals(AnalyzeError.Invalid(UrlValidator.Reason.PRIVATE_ADDRESS), e.error)
            // Analysing the direct URL succeeds. Its finalUrl is then swapped for the redirecting
            // one, so the worker meets the hop itself.
            val a = analyse(s.url()).getOrThrow().copy(finalUrl = s.url("/to-loopback"))
            val id = runBlocking { c.downloads.enqueue(a, "x.pdf", false, null) }
            // The worker fails outright instead of retrying, and records INSECURE_REDIRECT on the
            // row.
            assertEquals(ListenableWorker.Result.failure(), runWorker(id))
            assertEquals("INSECURE_REDIRECT", row(id)!!.errorCode)
        }
    }

    @Test
    fun repositoryActionsChangeTheRow() = runBlocking {
        val a = analyse(server.url()).getOrThrow()
        // Surrounding spaces are trimmed and the 64 hex characters are lowercased.
        val id = c.downloads.enqueue(a, "report.pdf", true, "  ${"AB".repeat(32)} ")
        assertEquals("ab".repeat(32), row(id)!!.expectedSha256)
        c.downloads.pause(id)
        assertEquals(DownloadStatus.PAUSED, row(id)!!.status)
        c.downloads.resume(id)
        assertEquals(DownloadStatus.QUEUED, row(id)!!.status)
        // A temp file is written so that cancel's deletion of it can be seen.
        File(row(id)!!.tempPath).writeBytes(ByteArray(10))
        c.downloads.cancel(id)
        assertEquals(DownloadStatus.CANCELLED, row(id)!!.status)
        assertTrue(!File(row(id)!!.tempPath).exists())
        // A cancelled row can be retried, which puts it back in the queue.
        c.downloads.retry(id)
        assertEquals(DownloadStatus.QUEUED, row(id)!!.status)
        c.downloads.rename(id, "renamed.pdf")
        assertEquals("renamed.pdf", row(id)!!.fileName)
        c.downloads.remove(id)
        assertNull(row(id))

        val other = c.downloads.enqueue(a, "b.pdf", false, null)
        c.downloads.cancel(other)
        // clearFinished removes the cancelled row.
        c.downloads.clearFinished()
        assertNull(row(other))
    }

    @Test
    fun reconcileReschedulesAnUnfinishedRow() = runBlocking {
        val id = c.downloads.enqueue(analyse(server.url()).getOrThrow(), "report.pdf", false, null)
        val wm = WorkManager.getInstance(app)
        // Cancels the row's unique work and waits for that to finish, so only reconcile can
        // enqueue it again.
        wm.cancelUniqueWork("download-$id").result.get()
        c.downloads.reconcile()
        val infos = wm.getWorkInfosForUniqueWork("download-$id").get()
        assertTrue(infos.any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun socialLinkGetsTheEnginesOwnError() = runBlocking {
        val url = "https://www.youtube.com/watch?v=abc"
        val e = c.analyzer.analyze(url, false).exceptionOrNull() as AnalyzeException
        // The reason string inside Social comes from the engine.
        assertEquals(AnalyzeError.Social("not_initialized"), e.error)
        // analyze refuses this URL, so the analysis is built by hand to get a MEDIA row the worker
        // can try.
        val a = Analysis(url, url, "clip.mp4", "video/mp4", -1, true, null, null, false, Analysis.Kind.MEDIA)
        val id = c.downloads.enqueue(a, a.fileName, false, null)
        assertEquals(ListenableWorker.Result.failure(), runWorker(id))
        // The worker fails outright with SOCIAL_UNAVAILABLE.
        assertEquals("SOCIAL_UNAVAILABLE", row(id)!!.errorCode)
    }

    @Test
    fun nativeJsReturnsWhatTheScriptLogs() {
        // evaluate returns each console.log line, with its arguments joined by a space and ending
        // in a newline. It does not return the script's final value.
        assertEquals("a 1\nb\n", NativeJs.evaluate("console.log('a', 1); console.log('b'); 42"))
    }
}
