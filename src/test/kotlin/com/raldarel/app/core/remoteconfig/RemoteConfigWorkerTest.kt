/*
 * Checks that scheduling RemoteConfigWorker twice leaves one enqueued unique work item. It also
 * checks that the worker asks for a retry while nothing listens at the config host, and succeeds
 * once a StubServer answers.
 */
package com.raldarel.app.core.remoteconfig

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.raldarel.app.RaldaRelApp
import com.raldarel.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RaldaRelApp::class)
class RemoteConfigWorkerTest {
    private val app: RaldaRelApp = ApplicationProvider.getApplicationContext()

    @Test
    fun scheduledOnceAndRetriedOnlyWhenTheServerCannotBeReached() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        RemoteConfigWorker.schedule(app)
        // The second call must not add a second work item. The list below has exactly one state.
        RemoteConfigWorker.schedule(app)
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("remote-config-refresh").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), scheduled.map { it.state })

        val worker = TestListenableWorkerBuilder<RemoteConfigWorker>(app).build()
        // No StubServer exists yet, so the fetch cannot reach a server and the worker returns
        // retry.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        // The container's repository reaches the config host; nothing published there yet (404).
        val dir = File(app.cacheDir, "stub").apply { mkdirs() }
        StubServer(File(dir, "envelope.json"), File(dir, "push.json"), dir).use { server ->
            assertEquals(ListenableWorker.Result.success(), worker.doWork())
            // Exactly one request reached the config path.
            assertEquals(1, server.hits["/api/v1/mobile/config"]?.get())
        }
    }
}
