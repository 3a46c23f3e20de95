package com.raldarel.app.feature.downloads

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.raldarel.app.MainActivity
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.feature.downloads.data.DownloadSlots
import com.raldarel.app.feature.downloads.data.DownloadWorker
import java.util.Random
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** The downloads screens as a user reaches them: through MainActivity, by link, share or tap. */
@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    /**
     * An empty rule launches nothing; each test starts MainActivity through open, and the rule
     * then finds whatever that activity composes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    private val c get() = app.container
    /**
     * Seeded, so the payload is the same on every run; its 40,000 bytes are what the analyse card
     * is expected to show as 40 KB.
     */
    private val bytes = ByteArray(40_000).also { Random(3).nextBytes(it) }
    private val server = FileServer(bytes)
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // Replaces WorkManager with the test implementation, so enqueueing a download schedules
        // nothing real.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Gives StatFs on the partial-download folder 100,000 total, free and available blocks.
        ShadowStatFs.registerStats(c.downloads.partialDir, 100_000, 100_000, 100_000)
        // The settings store outlives a test (one per process), so each test starts from these.
        runBlocking { c.settings.setOnboardingDone(); c.settings.setAllowCleartext(false); c.settings.setWifiOnly(false) }
    }

    @After fun tearDown() {
        scenario?.close()
        server.close()
    }

    private fun open(intent: Intent) {
        // setClass keeps the intent's action, data and extras but routes it to MainActivity; the
        // scenario is kept for tearDown and back presses.
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    private fun openLink(link: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * Polls for up to 10 seconds; fetchSemanticsNodes does not assert, so only the timeout fails.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        // Text alone could also match a plain label; requiring a click action picks the button.
        val button = hasText(text) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls first in case the button lies off screen; onNode needs exactly one match.
        compose.onNode(button).performScrollTo().performClick()
    }

    private fun enterUrl(url: String) {
        waitFor("Check link")
        // The first editable node is the link field; input is appended, so callers clear it first
        // when it already holds text.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(url)
        compose.onNodeWithText("Check link").performClick()
    }

    @Test
    fun analyseSaveAndDownloadToAMediaStoreFile() {
        runBlocking { c.settings.setAllowCleartext(true) }
        openLink("raldarel://downloads")
        enterUrl(server.url())
        waitFor("report.pdf")
        compose.onNodeWithText("Supported").assertExists()
        compose.onNodeWithText("40 KB").assertExists()
        compose.onNode(hasText("Download") and hasClickAction()).performScrollTo().performClick()

        compose.waitUntil(10_000) { runBlocking { c.downloads.all.first() }.isNotEmpty() }
        val id = runBlocking { c.downloads.all.first() }.single().id
        runBlocking {
            // Runs the worker in place with the row's id instead of waiting on the test
            // WorkManager.
            TestListenableWorkerBuilder<DownloadWorker>(app).setInputData(workDataOf(DownloadWorker.KEY_ID to id)).build().doWork()
        }
        val done = runBlocking { c.db.downloads().get(id)!! }
        assertEquals(DownloadStatus.COMPLETED, done.status)
        assertArrayEquals(bytes, app.contentResolver.openInputStream(Uri.parse(done.destinationUri))!!.use { it.readBytes() })
    }

    @Test
    fun sharedLinkOpensDownloadsWithItAnalysed() {
        runBlocking { c.settings.setAllowCleartext(true) }
        // The shared text wraps the link in words and a trailing period; the screen must show the
        // bare URL.
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look: ${server.url()}."))
        waitFor("report.pdf")
        compose.onNodeWithText(server.url()).assertExists()
    }

    @Test
    fun emptyInvalidSocialAndCleartextLinksShowTheirErrors() {
        openLink("raldarel://downloads")
        waitFor("Check link")
        compose.onNodeWithText("Check link").performClick()
        waitFor("doesn't look like a valid link")
        enterUrl("ftp://files.test/a")
        waitFor("Only HTTP and HTTPS links")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        // Cleartext stays off from setUp, so the plain-HTTP server link is refused.
        enterUrl(server.url())
        waitFor("HTTP links are turned off")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        // youtube.com is one of SocialLinks' hosts; the expected answer is the cannot-save
        // message, not an analysis.
        enterUrl("https://www.youtube.com/watch?v=abc")
        waitFor("This video can't be saved.")
    }

    @Test
    fun cleartextIsAllowedInSettingsAndTheSettingsPersist() {
        openLink("raldarel://downloads")
        waitFor("Check link")
        compose.onNodeWithContentDescription("Download settings").performClick()
        waitFor("Allow HTTP downloads")
        // The switches in order: Wi-Fi only by default, notifications, allow HTTP.
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        compose.onNodeWithText("Allow").performClick()
        // setUp turned Wi-Fi only off, so this tap turns it on.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { runBlocking { c.settings.current() }.let { it.allowCleartext && it.wifiOnly } }
        // Back from settings to the downloads screen, where the HTTP link now analyses.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        enterUrl(server.url())
        waitFor("report.pdf")
    }

    @Test
    fun raisingDownloadsAtOnceAdmitsAWaitingDownload() {
        runBlocking { c.settings.setAllowCleartext(true); c.settings.setConcurrency(1) }
        val a = runBlocking { c.analyzer.analyze(server.url(), true).getOrThrow() }
        val id = runBlocking { c.downloads.enqueue(a, "report.pdf", false, null) }
        fun status() = runBlocking { c.db.downloads().get(id)!!.status }
        // Another download holds the one slot; this one waits for it.
        runBlocking { DownloadSlots.acquire { 1 } }
        // The worker blocks while the slot is held, so it runs on its own thread while the test
        // drives the UI.
        val worker = thread {
            runBlocking { TestListenableWorkerBuilder<DownloadWorker>(app).setInputData(workDataOf(DownloadWorker.KEY_ID to id)).build().doWork() }
        }
        try {
            openLink("raldarel://downloads")
            waitFor("Check link")
            compose.onNodeWithContentDescription("Download settings").performClick()
            waitFor("Downloads at once: 1")
            assertEquals(DownloadStatus.QUEUED, status())
            // Sets the slider value directly through its SetProgress action, raising the limit to
            // 2 so the waiting worker can take a second slot.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            waitFor("Downloads at once: 2")
            // Waits at most 10 seconds; a worker still blocked then fails the status check instead
            // of hanging the test.
            worker.join(10_000)
            assertEquals(DownloadStatus.COMPLETED, status())
        } finally {
            // DownloadSlots is reached without an instance, so the slot taken above is given back
            // whatever the outcome.
            runBlocking { DownloadSlots.release() }
        }
    }

    @Test
    fun detailsLinkShowsTheRowAndItsActionsChangeIt() {
        runBlocking { c.settings.setAllowCleartext(true) }
        val a = runBlocking { c.analyzer.analyze(server.url(), true).getOrThrow() }
        val id = runBlocking { c.downloads.enqueue(a, "report.pdf", false, null) }
        fun status() = runBlocking { c.db.downloads().get(id)!!.status }
        openLink("raldarel://downloads/$id")
        waitFor("report.pdf")
        // Each action is checked in the database before the next tap: Pause gives PAUSED, Resume
        // and later Retry give QUEUED, and Cancel gives CANCELLED.
        tap("Pause")
        compose.waitUntil(10_000) { status() == DownloadStatus.PAUSED }
        tap("Resume")
        compose.waitUntil(10_000) { status() == DownloadStatus.QUEUED }
        tap("Cancel")
        compose.waitUntil(10_000) { status() == DownloadStatus.CANCELLED }
        waitFor("Cancelled")
        tap("Retry")
        compose.waitUntil(10_000) { status() == DownloadStatus.QUEUED }
        tap("Remove from list")
        compose.waitUntil(10_000) { runBlocking { c.db.downloads().get(id) } == null }
    }
}
