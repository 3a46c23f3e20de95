/*
 * Drives the whole app under Robolectric through MainActivity launches and Compose semantics:
 * start-up side effects, onboarding, deep links, layouts for wide and narrow windows, saving the
 * quick-tools order, and locking the vault when the app stops. Screens are recognised by waiting
 * for a known string resource to appear as node text. Settings are read and written with
 * runBlocking from the test thread while the activity runs.
 */
package com.raldarel.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: RaldaRelApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads the container from the application at that moment.
     */
    private val c get() = app.container

    /** The settings store outlives one test in this JVM: each test states what it starts from. */
    private fun onboarded(done: Boolean) = runBlocking { c.settings.setOnboardingDone(done) }

    private fun text(id: Int) = compose.onNodeWithText(app.getString(id))

    /**
     * Polls for any node showing the string and fails with a timeout after 10 s.
     */
    private fun waitFor(id: Int) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(app.getString(id))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun appStartCreatesChannelsAndSchedulesTheConfigWorker() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // No activity is launched, so the application's own start-up must already have made
        // exactly four channels and one unique work entry under this name.
        assertEquals(4, nm.notificationChannels.size)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("remote-config-refresh").get()
        assertEquals(1, work.size)
    }

    @Test
    fun firstRunShowsOnboardingThenHomeAndARelaunchGoesHome() {
        onboarded(false)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.onb_skip)
            // The stored flag may reach the screen before onboarding's coroutine goes on: onboarding stays.
            onboarded(true)
            compose.waitForIdle()
            text(R.string.onb_skip).performClick()
            waitFor(R.string.home2_title)
            // Finishing asks for ad consent, which clears ads to load.
            compose.waitUntil(5_000) { c.ads.ready.value }
        }
        // The second launch reads the flag that finishing onboarding stored, so home appears
        // without the skip button.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.home2_title)
            text(R.string.onb_skip).assertDoesNotExist()
        }
    }

    @Test
    fun deepLinksOpenTheirScreenAndUnknownLinksAreIgnored() {
        onboarded(true)
        val link = { uri: String -> Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, MainActivity::class.java) }
        ActivityScenario.launch<MainActivity>(link("raldarel://home")).use { scenario ->
            waitFor(R.string.home2_title)
            // Sent to the running activity; home still showing means the unknown route left the
            // screen unchanged.
            scenario.onActivity { it.startActivity(link("raldarel://nowhere")) }
            compose.waitForIdle()
            text(R.string.home2_title).assertExists()
        }
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun aWideWindowShowsTheSideRail() {
        onboarded(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.tab_vault)
            // Height and bounds are both in pixels; a tab in the top half and within 300 px of the
            // left edge counts as rail placement, where a bottom bar would sit low.
            val height = app.resources.displayMetrics.heightPixels
            // Matching on the Tab role as well as the text picks the navigation item and not
            // another node with the same label.
            val tab = hasText(app.getString(R.string.tab_vault)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
            val vault = compose.onNode(tab).fetchSemanticsNode().boundsInRoot
            assertTrue("rail items stand at the top left", vault.top < height / 2 && vault.left < 300)
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun onANarrowPhoneTheHomeHeaderKeepsTheSettingsGear() {
        onboarded(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.home2_title)
            // The header's one button, beside the app's name: the gear, at its full size (40 dp).
            val name = compose.onNode(hasText(app.getString(R.string.app_name))).fetchSemanticsNode().boundsInRoot
            // single() throws unless exactly one clickable node has its centre within the name's
            // vertical span.
            val gear = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().single { it.boundsInRoot.center.y in name.top..name.bottom }
            // 40 dp turned into pixels with the display density, allowed to differ by 1 px.
            assertEquals(40 * app.resources.displayMetrics.density, gear.boundsInRoot.width, 1f)
            // Found by position rather than by text, so it is clicked through its node id.
            compose.onNode(SemanticsMatcher("gear") { it.id == gear.id }).performClick()
            waitFor(R.string.settings_title)
        }
    }

    @Test
    fun homeQuickToolsReorderIsSaved() {
        onboarded(true)
        // A known starting order makes the swap predictable: the first two trade places, giving
        // duplicates, photo_compress.
        runBlocking { c.settings.setQuickTools(listOf("photo_compress", "duplicates", "video_trim")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.home2_title)
            // Quick tools may sit below the fold, so the scrollable container brings them into
            // view first.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(app.getString(R.string.home_quick_tools)))
            compose.onNodeWithText(app.getString(R.string.action_edit)).performClick()
            // Rows: [up, down] per tool, then the dialog buttons; the first row's down swaps it.
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
            // A slow disk: another settings write holds the store's queue, so the save waits its turn.
            val disk = Executors.newSingleThreadExecutor()
            // The latch blocks the single disk thread until released, so anything dispatched there
            // waits.
            val busy = CountDownLatch(1)
            disk.execute { busy.await() }
            // UNDISPATCHED runs the write on the test thread up to its first suspension, so it
            // starts before the OK tap, and its continuation then waits on the blocked disk
            // thread.
            CoroutineScope(disk.asCoroutineDispatcher()).launch(start = CoroutineStart.UNDISPATCHED) { c.settings.setOnboardingDone(true) }
            compose.onNodeWithText(app.getString(android.R.string.ok)).performClick()
            compose.waitForIdle()
            // Releasing the latch lets the held write finish; the save must then land, checked by
            // polling the stored first tool for up to 5 s.
            busy.countDown()
            compose.waitUntil(5_000) { runBlocking { c.settings.current().quickTools.first() == "duplicates" } }
            disk.shutdown()
        }
        // Read after the activity has closed, so the order comes from the store and not from
        // screen state.
        assertEquals(listOf("duplicates", "photo_compress", "video_trim"), runBlocking { c.settings.current().quickTools.take(3) })
    }

    @Test
    fun aStoppedProcessLocksTheVaultUnlessItIsHeldOpen() {
        onboarded(true)
        // 0 means lock at once, so a stop locks without a delay.
        runBlocking { c.settings.setAutoLockSeconds(0) }
        // Android creates the manifest's providers before the app starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.raldarel.app.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            c.session.open(ByteArray(32))
            c.session.holdOpen = true
            // Stopping the activity sends the app to the background; idling the main looper and
            // sleeping briefly give any posted or background lock work time to run before the
            // check.
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            Thread.sleep(300)
            assertTrue("a hold keeps the vault open", c.session.isUnlocked)

            // Resume and stop again with no new hold set by the test: the earlier hold is expected
            // not to survive the resume, so this stop must lock.
            scenario.moveToState(Lifecycle.State.RESUMED)
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // Polls for up to 5 s because the lock may land off the main looper.
            compose.waitUntil(5_000) { !c.session.isUnlocked }
            assertFalse(c.session.isUnlocked)
        }
    }
}
