package com.raldarel.app.feature.settings

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.messaging.FirebaseMessaging
import com.raldarel.app.BuildConfig
import com.raldarel.app.MainActivity
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.designsystem.ThemeMode
import com.raldarel.app.feature.settings.ui.SettingsPage
import com.raldarel.stubs.StubServer
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings as a user reaches it: Home's gear or raldarel://settings, then the hub's rows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreensTest {
    /**
     * An empty rule launches no activity of its own, so every finder acts on the content of the
     * MainActivity that open() launched.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    /**
     * A getter rather than a stored value, so each use reads app.container again instead of
     * keeping the instance seen at construction.
     */
    private val c get() = app.container
    /**
     * Set by open() and used with !! afterwards, so the helpers that read it need open() to have
     * run first.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // Runs before every test, so the stored flag is already set when any launch reads it.
        runBlocking { c.settings.setOnboardingDone() }
    }

    @After fun tearDown() {
        scenario?.close()
    }

    private fun open(link: String? = null) {
        // With no link the intent is ACTION_MAIN; otherwise it is ACTION_VIEW carrying the parsed
        // URI, so the activity receives the link the way the system would hand it over.
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // setClass pins the intent to MainActivity, so the link needs no intent resolution. The
        // previous scenario is replaced without being closed, which is why the hub test closes it
        // itself before reopening.
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    private fun waitFor(text: String) = runCatching {
        // Polls for up to 5 s for any node whose text equals the given string. A timeout is turned
        // into an AssertionError that names the missing text.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }.getOrElse { throw AssertionError("not shown: $text") }

    /** Scrolls the screen's list to the row, then taps it, or the switch on its line. */
    private fun tap(text: String, switch: Boolean = false) {
        // A switch row's label may carry no click action of its own, so it is matched by text
        // alone. Other rows must be clickable, so that a plain label with the same words is not
        // picked.
        val shown = if (switch) hasText(text) else hasText(text) and hasClickAction()
        // Waits until the screen has composed either a scrollable list or the target itself, so
        // the checks below don't run against an empty tree.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodes(shown).fetchSemanticsNodes().isNotEmpty()
        }
        // A lazy list composes only the rows near the viewport, so a row that is not yet in the
        // tree is first brought in by scrolling the first scrollable container to it.
        if (compose.onAllNodes(shown).fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(shown)
        }
        runCatching { compose.onNode(shown).performScrollTo() } // top-bar actions don't scroll
        if (switch) {
            // The switch is found by position rather than by text: the toggleable whose vertical
            // centre lies nearest the label's centre. For a label centred at y=400 with switches
            // at 180 and 410, the one at 410 is chosen. With no toggleable on screen, minBy
            // throws.
            val y = compose.onNode(shown).fetchSemanticsNode().boundsInRoot.center.y
            val line = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }
            // Filtering by semantics id clicks exactly the chosen switch, even when several
            // toggleables are on screen.
            compose.onAllNodes(isToggleable()).filter(SemanticsMatcher("on the line of $text") { it.id == line.id }).onFirst().performClick()
        } else {
            compose.onNode(shown).performClick()
        }
        // Lets the click's recomposition and navigation settle before the caller's next step.
        compose.waitForIdle()
    }

    /** The colour of the screen's top-left pixel, drawn by the activity's window. */
    private fun corner(): Int {
        // onActivity runs its block on the main thread before returning, so px holds the colour
        // once it returns.
        var px = 0
        // Draws the whole decor view and reads the pixel at x=2, y=100, as an ARGB int.
        scenario!!.onActivity { px = it.window.decorView.drawToBitmap().getPixel(2, 100) }
        return px
    }

    private fun back() {
        // Sends back through the activity's OnBackPressedDispatcher, so the app's own back
        // handlers run as they would for a system back.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun homeGearAndTheLinkOpenTheHubWhoseRowsReachEveryPage() {
        open()
        waitFor("RaldaRel")
        // The gear is found as a clickable node that is a sibling of the "RaldaRel" title and
        // defines no Text, which is how an icon-only button shows up in semantics.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("RaldaRel")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        waitFor("Settings")
        // Closed here because open() replaces the scenario without closing it.
        scenario!!.close()

        open("raldarel://settings")
        // Hub row, then a text only the page shows.
        listOf(
            "Appearance" to "Reduce motion",
            "Notifications" to "Tool notifications",
            "Permissions" to "Photos and videos",
            "Privacy" to "Anonymous usage statistics",
            "Cache" to "Storage analysis",
            "Open source licenses" to "yt-dlp",
            "Help" to app.getString(com.raldarel.app.R.string.faq_recover_q),
            "Diagnostics" to "Copy report",
            "Activity history" to "No activity yet",
            "Vault lock" to app.getString(com.raldarel.app.R.string.vault_welcome_title),
        ).forEach { (row, shows) ->
            tap(row)
            // Each pair is checked in order: open the row, find a text only that page shows, go
            // back, and expect the hub's "Settings" title again.
            waitFor(shows)
            back()
            runCatching { waitFor("Settings") }.getOrElse { throw AssertionError("no way back from $row") }
        }
        tap("About")
        // The About page shows the version without the debug suffix, so a VERSION_NAME of
        // 1.2-debug must appear as "Version 1.2".
        waitFor("Version ${BuildConfig.VERSION_NAME.removeSuffix("-debug")}")
        back()
        // This build's version is the one the update sheets name.
        tap("What's new")
        // Unlike About, the update notes title is formatted with the full VERSION_NAME, suffix
        // included.
        waitFor(app.getString(com.raldarel.app.R.string.update_notes_title, BuildConfig.VERSION_NAME))
    }

    @Test
    fun reduceMotionCutsTheScreenTransitions() {
        // Starts from off, so the single tap below turns the setting on.
        runBlocking { c.settings.setReduceMotion(false) }
        open("raldarel://settings")
        tap("Appearance")
        tap("Reduce motion", switch = true)
        // The stored value is polled until the tap reaches the settings store, before any timing
        // is checked.
        compose.waitUntil(5_000) { runBlocking { c.settings.current().reduceMotion } }
        compose.waitForIdle()
        // Stopping auto-advance freezes the Compose clock, so only the 100 ms advanced below
        // passes for the back transition.
        compose.mainClock.autoAdvance = false
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.mainClock.advanceTimeBy(100)
        // With motion, the page would still be fading out.
        assertTrue(compose.onAllNodesWithText("Reduce motion").fetchSemanticsNodes().isEmpty())
        // Gives the clock back and resets the stored flag to its starting value.
        compose.mainClock.autoAdvance = true
        runBlocking { c.settings.setReduceMotion(false) }
    }

    @Test
    fun appLockTimeoutCyclesTheVaultsAutoLock() {
        // App lock on with a timeout of 0, the value the cycle below starts from and ends on.
        runBlocking { c.settings.setAppLock(true); c.settings.setAutoLockSeconds(0) }
        open("raldarel://settings")
        // The auto-lock reads this value when the app goes to the background.
        listOf(15, 30, 0).forEach { secs ->
            tap("Lock timeout")
            // Each tap moves the stored timeout one step, 0 → 15 → 30 → 0, and each step is
            // awaited before the next tap.
            compose.waitUntil(5_000) { runBlocking { c.settings.current().autoLockSeconds } == secs }
        }
    }

    @Test
    fun darkThemeRecoloursTheAppAndIsStored() {
        open("raldarel://settings")
        tap("Appearance")
        // The colour is sampled on the Appearance page before the theme changes, so both samples
        // come from the same screen.
        val before = corner()
        tap("Dark")
        // Waits for the stored theme first, then for idle, so the second sample is taken after
        // recomposition.
        compose.waitUntil(5_000) { runBlocking { c.settings.current().theme } == ThemeMode.DARK }
        compose.waitForIdle()
        val after = corner()
        // Passes only if the sampled pixel is darker; the message shows both colours in hex.
        assertTrue("${Integer.toHexString(before)} -> ${Integer.toHexString(after)}", brightness(after) < brightness(before))
    }

    @Test
    fun privacyUsageStatsDriveTelemetryAndAdPrivacyOpensTheConsentOptions() {
        // Telemetry starts enabled, so the first tap turns it off and the second turns it back on.
        assertTrue(c.telemetry.enabled)
        open("raldarel://settings")
        tap("Privacy")
        tap("Anonymous usage statistics", switch = true)
        compose.waitUntil(5_000) { !c.telemetry.enabled }
        tap("Anonymous usage statistics", switch = true)
        compose.waitUntil(5_000) { c.telemetry.enabled }
        // The consent stand-in finds no privacy options required, so the row is hidden until the
        // user is under a consent rule, where UMP reports them required at the next launch.
        assertTrue(compose.onAllNodesWithText("Ad privacy choices").fetchSemanticsNodes().isEmpty())
        // Waits for the ads layer to report ready before the scenario is closed.
        compose.waitUntil(5_000) { c.ads.ready.value }
        scenario!!.close()
        // Marks the consent information as under a consent rule before the relaunch, so the next
        // launch's consent check finds privacy options required.
        UserMessagingPlatform.getConsentInformation(app).underConsentRule = true
        open("raldarel://settings")
        tap("Privacy")
        tap("Ad privacy choices")
        compose.waitUntil(5_000) { c.ads.ready.value }
    }

    @Test
    fun notificationsPageTogglesPushUpToFirebasesTokenRequest() {
        // Push starts off, so one tap of its switch turns it on.
        assertFalse(c.push.enabled)
        // The notification permission is granted through the Robolectric shadow before the switch
        // is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dir = File(app.cacheDir, "stub").apply { mkdirs() }
        val console = File(dir, "push.json").apply { writeText(StubServer.PUSH_CONFIG) }
        // The server is built from files in the cache's stub folder, with push.json holding
        // StubServer.PUSH_CONFIG. use closes it when the block ends, whether the checks pass or
        // throw.
        StubServer(File(dir, "envelope.json"), console, dir).use {
            open("raldarel://settings")
            tap("Notifications")
            tap(app.getString(com.raldarel.app.R.string.push_title), switch = true)
            // Waits for the stored push flag before waiting on the token request.
            compose.waitUntil(5_000) { c.push.enabled }
            // Firebase Messaging starts; its token needs Play services, which no machine here has.
            compose.waitUntil(40_000) { c.push.state == "retry" }
            // Confirms Firebase Messaging was initialised in this process.
            assertNotNull(FirebaseMessaging.getInstance())
        }
    }

    @Test
    fun historyListsRecordedOperationsAndClearsThem() {
        runBlocking {
            // Two recorded operations: a plain compression and a vault import flagged sensitive.
            // Their timestamps differ.
            c.db.operations().insert(OperationEntity(type = OperationType.COMPRESSION, title = "clip.mp4", successCount = 1, bytes = 2048, timestamp = 1_000))
            c.db.operations().insert(OperationEntity(type = OperationType.VAULT_IMPORT, title = "secret.jpg", successCount = 1, sensitive = true, timestamp = 2_000))
        }
        open("raldarel://settings")
        tap("Activity history")
        waitFor("clip.mp4")
        // The sensitive row is not listed on the page.
        assertTrue(compose.onAllNodesWithText("secret.jpg").fetchSemanticsNodes().isEmpty())
        tap("Clear activity history")
        waitFor("No activity yet")
        // Only the rows shown are cleared: the hidden vault row stays.
        assertEquals(listOf("secret.jpg"), runBlocking { c.db.operations().all().first() }.map { it.title })
    }
}

/**
 * Sums the red, green and blue channels, from 0 for black to 765 for white, and ignores alpha. For
 * example, 0xFF202020 gives 32+32+32 = 96.
 */
private fun brightness(c: Int) = Color.red(c) + Color.green(c) + Color.blue(c)

/** An unknown page goes back once, from an effect rather than on each composition. */
@RunWith(RobolectricTestRunner::class)
class SettingsPageUnknownTest {
    // Unlike the empty rule above, this rule hosts setContent in an activity of its own.
    @get:Rule val compose = createComposeRule()

    @Test
    fun unknownPageGoesBackOnceThoughItRecomposes() {
        var backs = 0
        // Two separate lambdas that both count into backs, so flipping the state hands
        // SettingsPage a different back parameter and forces a recomposition.
        val one = { backs++; Unit }
        val two = { backs++; Unit }
        val flip = mutableStateOf(false)
        compose.setContent { SettingsPage("nope", back = if (flip.value) one else two, go = {}) }
        compose.waitForIdle()
        flip.value = true
        compose.waitForIdle()
        // Exactly one call: a second call on the recomposition, with either lambda, would make the
        // count 2.
        assertEquals(1, backs)
    }
}
