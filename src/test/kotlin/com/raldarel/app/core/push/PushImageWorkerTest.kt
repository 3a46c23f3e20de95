/*
 * Sends a push through the app container and checks the result. The notification is posted at once
 * without a picture. A unique "push-artwork" work item then downloads the image from the local
 * StubServer and reposts it under the same notification id with the picture attached. Setup
 * creates the test WorkManager, the channels and the notification permission before each test, so
 * show can both post and enqueue.
 */
package com.raldarel.app.core.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.work.Notifications
import com.raldarel.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RaldaRelApp::class)
class PushImageWorkerTest {
    private val app: RaldaRelApp = ApplicationProvider.getApplicationContext()
    /**
     * The test writes banner.png into this directory, and the stub serves it under the path the
     * push names.
     */
    private val dir = File(app.cacheDir, "stub").apply { mkdirs() }
    private lateinit var server: StubServer

    @Before fun start() {
        server = StubServer(File(dir, "envelope.json"), File(dir, "push.json"), dir)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Notifications.createChannels(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @After fun stop() = server.close()

    @Test
    fun theImageIsFetchedAndAttachedToTheCampaignNotification() = runBlocking {
        // A real 96x48 PNG is written before show, so the worker has an image it can decode and
        // attach.
        File(dir, "banner.png").outputStream().use { Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val push = app.container.push
        push.setEnabled(true)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

        push.show(mapOf("title" to "New", "body" to "Look", "campaign_id" to "0f8fad5b-d9cb-469f-a165-70867728950e",
            "route" to "tools", "image_url" to "/images/banner.png"))
        // The first post has no picture because the image is fetched later, outside the show call.
        assertNull(nm.getNotification(PushNotifications.PUSH_NOTIFICATION_ID).extras.get(Notification.EXTRA_PICTURE))

        val wm = WorkManager.getInstance(app)
        // The loop polls the unique work every 20 ms for up to 10 seconds. If the work never
        // succeeds it stops anyway, and the asserts below fail instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (wm.getWorkInfosForUniqueWork("push-artwork").get().single().state != WorkInfo.State.SUCCEEDED && System.currentTimeMillis() < end) Thread.sleep(20)

        // Exactly one request reaches the image path, so the worker fetched it once.
        assertEquals(1, server.hits["/images/banner.png"]?.get())
        val withImage = nm.getNotification(PushNotifications.PUSH_NOTIFICATION_ID)
        assertNotNull(withImage.extras.get(Notification.EXTRA_PICTURE))
        // The repost keeps the route from the push data as its tap target.
        assertEquals("raldarel://tools", shadowOf(withImage.contentIntent).savedIntent.dataString)
    }
}
