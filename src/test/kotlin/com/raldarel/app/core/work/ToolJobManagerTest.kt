/*
 * Drives ToolJobManager with three jobs on a background scope. The first job blocks on a deferred
 * so the others stay queued; the second throws a MediaProcessingException; the third is cancelled
 * while queued. Enqueueing starts ProcessingService, and the test follows state through the jobs
 * flow and get. It then dismisses a finished job and waits for the service to be stopped.
 */
package com.raldarel.app.core.work

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.core.media.tools.MediaProcessingException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ToolJobManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun jobsRunOneAtATimeToDoneFailedOrCancelled() = runBlocking {
        // SupervisorJob keeps one job's failure from cancelling the scope that runs the rest.
        val manager = ToolJobManager(context, CoroutineScope(SupervisorJob() + Dispatchers.Default))
        // started signals that job a's body is running, and release lets it return.
        val release = CompletableDeferred<Unit>()
        val started = CompletableDeferred<Unit>()

        val a = manager.enqueue("compress", "photo_compress") { job ->
            started.complete(Unit)
            job.progress(0.5f)
            release.await()
            ToolJobManager.Outcome("content://result/1", resultBytes = 10, inputBytes = 40)
        }
        val b = manager.enqueue("convert", "photo_convert") { throw MediaProcessingException(MediaProcessingException.Reason.UNSUPPORTED_FORMAT) }
        val c = manager.enqueue("gif", "gif") { error("a cancelled job never runs") }
        assertEquals(ProcessingService::class.java.name, shadowOf(context).nextStartedService.component?.className)

        withTimeout(5_000) { started.await() }
        // Waits until the flow reports job a at 0.5 progress.
        manager.jobs.first { manager.get(a)?.progress == 0.5f }
        assertEquals(JobStatus.RUNNING, manager.get(a)?.status)
        // b is still queued while a runs, so jobs run one at a time.
        assertEquals(JobStatus.QUEUED, manager.get(b)?.status)
        // c is cancelled before it runs. Its body throws if it is ever called.
        manager.cancel(c)
        assertEquals(JobStatus.CANCELLED, manager.get(c)?.status)

        release.complete(Unit)
        // Waits up to 5 seconds until no job is queued or running.
        withTimeout(5_000) { manager.jobs.first { list -> list.none { it.status == JobStatus.QUEUED || it.status == JobStatus.RUNNING } } }
        val done = manager.get(a)!!
        assertEquals(JobStatus.DONE, done.status)
        assertEquals("content://result/1", done.resultUri)
        // inputBytes from the Outcome is stored as a Long.
        assertEquals(40L, done.inputBytes)
        assertEquals(JobStatus.FAILED, manager.get(b)?.status)
        // The failed job's error is the name of the exception's Reason.
        assertEquals("UNSUPPORTED_FORMAT", manager.get(b)?.error)
        assertEquals(JobStatus.CANCELLED, manager.get(c)?.status)

        // Finished jobs can be dismissed; the service is stopped once nothing is left to run.
        manager.dismiss(a)
        assertEquals(null, manager.get(a))
        // Polls every 10 ms, for up to 5 seconds, until the service is recorded as stopped.
        withTimeout(5_000) { while (shadowOf(context).nextStoppedService == null) kotlinx.coroutines.delay(10) }
        assertFalse(manager.jobs.value.any { it.status == JobStatus.RUNNING })
    }
}
