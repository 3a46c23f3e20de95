/*
 * Tests PushNotifications on a plain Application. The state string is checked as the enabled flag,
 * the notification permission and the push config from the StubServer change. Each step rewrites
 * push.json before calling sync. The second test checks what show does with a data map: it posts
 * under one fixed notification id, skips a campaign already shown, picks the tap target, and
 * queues the image fetch as unique work.
 */
package com.raldarel.app.core.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.raldarel.app.core.work.Notifications
import com.raldarel.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushNotificationsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val dir = File(context.cacheDir, "stub").apply { mkdirs() }
    /**
     * Rewriting this file changes what the stub returns for the push-config path on the next sync.
     */
    private val pushConfig = File(dir, "push.json")
    private lateinit var server: StubServer
    /**
     * Reused to test deduplication. A second, different id is made below by replacing '0' with
     * '1'.
     */
    private val campaign = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @Before fun start() {
        server = StubServer(File(dir, "envelope.json"), pushConfig, dir)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        Notifications.createChannels(context)
    }
    @After fun stop() = server.close()

    @Test
    fun configFromTheConsoleMovesTheStateMachine() = runBlocking {
        val push = PushNotifications(context)
        // A fresh instance that was never enabled starts in "off".
        assertEquals("off", push.state)
        // Notifications not allowed: push waits for the permission.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push.setEnabled(true)
        // Enabling while the permission is denied gives "permission" without any sync.
        assertEquals("permission", push.state)

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pushConfig.writeText("""{"configured": false}""")
        push.sync()
        // With configured set to false, sync moves to "unavailable" after exactly one request to
        // the push-config path.
        assertEquals("unavailable", push.state)
        assertEquals(1, server.hits["/api/v1/mobile/push-config"]?.get())

        // Configured, but the token can't be had without Google's servers: retry later.
        pushConfig.writeText(StubServer.PUSH_CONFIG)
        push.sync()
        assertEquals("retry", push.state)

        push.setEnabled(false)
        // Disabling brings the state from "retry" back to "off".
        assertEquals("off", push.state)
    }

    @Test
    fun aPushIsShownOnceAsANotificationOpeningItsRoute() = runBlocking {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val push = PushNotifications(context)
        push.setEnabled(true)
        val data = mapOf("title" to "New", "body" to "Downloads got faster", "campaign_id" to campaign,
            "route" to "downloads", "image_url" to "/images/banner.png")

        // show returns true when it posts a notification.
        assertTrue(push.show(data))
        // The notification is looked up by the fixed id. A later show replaces it, which is why
        // the second check reads the same id again.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(PushNotifications.PUSH_NOTIFICATION_ID)
        val tap: Intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals("raldarel://downloads", tap.dataString)
        assertEquals(Notifications.CH_PUSH, posted.channelId)
        // The campaign just shown is now the current one.
        assertTrue(push.isCurrent(campaign))
        // The image is handed to PushImageWorker.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("push-artwork").get().single()
        // WorkManager adds the worker's class name to a request's tags, so this proves
        // PushImageWorker was queued.
        assertTrue(PushImageWorker::class.java.name in work.tags)

        // The same campaign is not shown twice; an unknown route opens home; an https action link is the tap.
        assertFalse(push.show(data))
        // The derived campaign id differs, so deduplication lets it through, and action_url takes
        // priority over the route as the tap target.
        assertTrue(push.show(data + mapOf("campaign_id" to campaign.replace('0', '1'), "route" to "nowhere", "action_url" to "https://console.example/news")))
        val second = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(PushNotifications.PUSH_NOTIFICATION_ID)
        assertEquals("https://console.example/news", shadowOf(second.contentIntent).savedIntent.dataString)
        // The two PendingIntents compare equal, which shows safeRoute maps an unknown route to
        // "home".
        assertEquals(Notifications.openApp(context, "home"), Notifications.openApp(context, PushNotifications.safeRoute("nowhere")))
    }
}
