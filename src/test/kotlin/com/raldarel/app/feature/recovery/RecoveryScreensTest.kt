package com.raldarel.app.feature.recovery

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.MainActivity
import com.raldarel.app.R
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.stubs.StubDevice
import com.raldarel.stubs.StubMediaStore
import java.io.File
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecoveryScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Before fun setUp() {
        StubDevice.install(app)
        // All-files access allowed, as the scan screen asks for it before any scan on Android 11+.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        runBlocking { app.container.settings.setOnboardingDone(true) }
        shadowOf(app).grantPermissions(*(MediaAccess.visualPermissions() + MediaAccess.audioPermissions()))
    }

    @After fun tearDown() { scenario?.close() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    private fun activity(): Activity { var a: Activity? = null; scenario!!.onActivity { a = it }; return a!! }

    /** Answers the folder picker the screen just opened with [tree]. */
    private fun pickTree(tree: Uri) {
        compose.waitForIdle()
        val shadow = shadowOf(activity())
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        scenario!!.onActivity { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree)) }
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForTile(name: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(name, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun scanFromTheRecoverTabThenFilterSortPreviewRestoreAndHistory() {
        val trashed = trashedPhoto(app, "beach.jpg", jpeg(3))
        val dir = File(app.cacheDir, "picked").apply { deleteRecursively(); mkdirs() }
        File(dir, "kept.jpg").writeBytes(jpeg(5))
        File(dir, ".hidden").mkdirs(); File(dir, ".hidden/old.jpg").writeBytes(jpeg(7))
        val tree = TreeProvider.install(dir)
        val out = File(app.cacheDir, "out").apply { deleteRecursively(); mkdirs() }
        val outTree = TreeProvider.install(out)

        launch()
        compose.onAllNodesWithText(s(R.string.tab_recover)).onFirst().performClick()
        compose.onNodeWithText(s(R.string.rec2_scan)).performClick()
        compose.onNodeWithText(s(R.string.rec_add_folder)).performScrollTo().performClick()
        pickTree(tree)
        compose.onNodeWithText(s(R.string.rec_start_scan)).performScrollTo().performClick()

        // The scan moves on to its results: the trashed photo and the hidden copy; the file still
        // in place is counted apart.
        waitForTile("beach.jpg")
        compose.onNodeWithContentDescription("old.jpg", substring = true).assertExists()
        compose.onNodeWithText(s(R.string.rec_existing_count, 1)).assertExists()
        compose.onNodeWithText("${s(R.string.filter_all)} · 2").assertExists()

        // Filter: trash only.
        compose.onNodeWithText("${s(R.string.ev_trashed)} · 1").performClick()
        compose.onNodeWithContentDescription("old.jpg", substring = true).assertDoesNotExist()
        compose.onNodeWithText("${s(R.string.filter_all)} · 2").performClick()
        // Sort by name: beach before old.
        compose.onNodeWithContentDescription(s(R.string.action_sort)).performClick()
        compose.onNodeWithText(s(R.string.sort_name)).performClick()
        val order = compose.onAllNodes(hasContentDescription(".jpg, ", substring = true)).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.ContentDescription].first().substringBefore(",") }
        assertEquals(listOf("beach.jpg", "old.jpg"), order)

        // Preview one, then back.
        compose.onNodeWithContentDescription("old.jpg", substring = true).performClick()
        waitFor(s(R.string.rec_integrity))
        compose.onNodeWithText(s(R.string.ev_hidden)).assertExists()
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForTile("old.jpg")

        // Select both and restore: the trashed one through the system consent, the other copied.
        compose.onNodeWithContentDescription("beach.jpg", substring = true).performTouchInput { longClick() }
        compose.onNodeWithContentDescription("old.jpg", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText(s(R.string.action_restore)).performClick()
        compose.waitForIdle()
        val consent = shadowOf(activity()).lastIntentSenderRequest
        compose.onNodeWithText(s(R.string.rec_src_folder)).performClick()
        pickTree(outTree)
        waitFor(s(R.string.rec2_report_title))
        assertArrayEquals(jpeg(7), File(out, "old.jpg").readBytes())
        compose.onNodeWithText(s(R.string.action_done)).performClick()

        StubMediaStore.accept(consent.intentSender)
        scenario!!.onActivity { (it as androidx.activity.ComponentActivity).activityResultRegistry.dispatchResult(consent.requestCode, Activity.RESULT_OK, null) }
        waitFor(s(R.string.rec2_report_title))
        val rows = runBlocking { app.container.db.recovery().scans().first().single().let { app.container.db.recovery().results(it.id).first() } }
        assertEquals(trashed.toString(), rows.single { it.displayName == "beach.jpg" }.restoredUri)

        // Back on the Recover tab the copy's report links to the history, where the scan is listed.
        compose.onNodeWithText(s(R.string.action_done)).performClick()
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(s(R.string.rec_background_report, 1, 0))
        compose.onNodeWithText(s(R.string.rec_history)).performClick()
        waitFor(s(R.string.rec_scan_summary, 3, 2))
    }

    @Test
    fun deepLinkOpensTheScanAndANothingFoundScanShowsTheEmptyState() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("raldarel://recover/scan"), app, MainActivity::class.java))
        waitFor(s(R.string.rec_scan_choose))
        compose.onNodeWithText(s(R.string.rec_start_scan)).performScrollTo().performClick()
        waitFor(s(R.string.rec_none_title))
        compose.onNode(hasText(s(R.string.rec_empty_scope))).assertExists()
    }
}
