/*
 * Drives the vault through its Compose screens in Robolectric; each test launches MainActivity on
 * the vault link after installing device stubs and marking onboarding done. Helpers find nodes by
 * text, content description or editable label, poll the semantics tree with timeouts, and print
 * the whole unmerged tree when a lookup fails. System pickers are answered through the activity
 * shadow's next started-for-result intent. Backgrounding is simulated by pushing ON_START and
 * ON_STOP into the process lifecycle registry. State checks go straight to the container's vault,
 * vault manager, session and database, next to what the screens show.
 */
package com.raldarel.app.feature.vault

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.raldarel.app.AppContainer
import com.raldarel.app.MainActivity
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.security.CredentialPolicy
import com.raldarel.stubs.StubDevice
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The vault as a user meets it: gate, grid, viewer, trash, settings, backup and restore. */
@RunWith(RobolectricTestRunner::class)
class VaultScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<RaldaRelApp>()
    /**
     * Set in start() from the launched scenario; pickerReturns reads its shadow, so start() must
     * run first.
     */
    private lateinit var activity: MainActivity
    /**
     * Container of the current run's application, assigned in start() or directly by a test that
     * launches no UI.
     */
    private lateinit var c: AppContainer
    private val pin = "482915"

    /** Opens the app on the vault tab by its link, as a notification or shortcut would. */
    private fun start() {
        val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
        StubDevice.install(app)
        c = app.container
        runBlocking { c.settings.setOnboardingDone(true) }
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("raldarel://vault"), app, MainActivity::class.java))
            .onActivity { activity = it }
        rule.waitForIdle()
    }

    /**
     * Prints the unmerged tree from every root, dialogs included, so a failed lookup leaves the
     * screen's full state in the output.
     */
    private fun dump() = println(rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString())
    /**
     * Unmerged lookup, so a text inside a merged row is still found as its own node.
     */
    private fun text(s: String) = rule.onNodeWithText(s, useUnmergedTree = true)
    private fun click(s: String) {
        try {
            // Rows below the fold are scrolled to, as a user would.
            text(s).apply { runCatching { performScrollTo() } }.performClick()
        } catch (e: Throwable) {
            dump()
            throw e
        }
    }
    private fun icon(s: String) = rule.onNodeWithContentDescription(s)
    private fun field(label: String): SemanticsNodeInteraction =
        rule.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }
    /**
     * Substring match, so a message with a changing tail such as a count or countdown is matched
     * by its fixed start; the timeout is 20 seconds unless given.
     */
    private fun waitText(s: String, timeout: Long = 20_000) = try {
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        dump()
        throw e
    }
    private fun waitIcon(s: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription(s)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Completes once no node carries the description, as after a tile is trashed.
     */
    private fun waitGone(s: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription(s)).fetchSemanticsNodes().isEmpty() }

    /**
     * Writes a 48×48 single-colour PNG into the cache directory and returns its file Uri, as a
     * picker could hand back.
     */
    private fun image(name: String, color: Int): Uri {
        val f = File(app.cacheDir, name)
        f.outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /** Answers the system picker the screen started last, as the user choosing [uris]. */
    private fun pickerReturns(vararg uris: Uri) {
        // Takes the next activity the screen started for result from the shadow's queue.
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().apply {
            // A single pick travels as the intent's data; several go as ClipData, with the first
            // Uri set at creation and the rest appended as items.
            if (uris.size == 1) data = uris[0]
            else clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // receiveResult uses the started intent to deliver the result to the caller that launched
        // it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    private fun enterPin(label: String, value: String) = field(label).performTextInput(value)

    /** Sets the vault up with [pin] through its screens, as far as the biometric step. */
    private fun setUpWithPin() {
        // The PIN is entered twice, once to create it and once to confirm it, each followed by
        // Continue.
        click("Set up vault")
        click("Create a PIN")
        enterPin("PIN", pin)
        click("Continue")
        enterPin("PIN", pin)
        click("Continue")
    }

    /**
     * Cast to LifecycleRegistry so the tests can push events into the process lifecycle directly.
     */
    private val process get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /** The whole process goes to the background (every activity stopped), as when the user leaves the app. */
    private fun leave() {
        // ON_START first puts the registry in the started state; ON_STOP then moves it back to
        // created, which is what observers of the process see on leaving.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    @Test
    fun createImportViewFavouriteMoveTrashRestoreShareAndLock() {
        start()
        setUpWithPin()
        // After PIN setup the biometric offer appears; declining it leads to a notice that must be
        // acknowledged before the empty grid shows.
        waitText("Not now")
        click("Not now")
        click("I understand")
        waitText("Vault is empty")

        click("Add files")
        // Two picks return as ClipData, so both files are imported in one step.
        pickerReturns(image("red.png", Color.RED), image("blue.png", Color.BLUE))
        waitIcon("red.png")
        waitIcon("blue.png")
        // After an import the originals can go; they stay here.
        waitText("Remove originals?")
        click("Keep")

        icon("red.png").performClick()
        waitText("red.png")
        icon("Favorite").performClick()
        // The favourite flag is read from the stored items flow, so the test proves it was saved
        // and not just shown.
        rule.waitUntil(10_000) { runBlocking { c.vault.items.first().single { it.meta.name == "red.png" }.favorite } }
        // A shared copy exists until the vault locks.
        icon("Share").performClick()
        // Shared copies are looked for under cacheDir/share; walk finds the file at any depth.
        val shares = File(app.cacheDir, "share")
        rule.waitUntil(10_000) { shares.walk().any { it.name == "red.png" } }
        icon("Back").performClick()

        waitIcon("red.png")
        // A long press selects the tile; Move to then offers albums, and a new one is named in the
        // dialog's text field.
        icon("red.png").performTouchInput { longClick() }
        icon("Move to").performClick()
        click("New album")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Trips")
        click("Save")
        rule.waitUntil(10_000) { runBlocking { c.vault.items.first().single { it.meta.name == "red.png" }.albumId != null } }
        // Exactly one album exists after the move, named Trips.
        assertEquals(listOf("Trips"), runBlocking { c.vault.albums.first().map { it.name } })

        // Delete is tapped on the same selection without a new long press, then confirmed in the
        // dialog.
        icon("Delete").performClick()
        click("Delete")
        waitGone("red.png")
        icon("More").performClick()
        // Recently deleted lists the trashed item; restoring the only one leaves that list empty.
        click("Recently deleted")
        waitText("red.png")
        click("red.png")
        icon("Restore").performClick()
        waitText("Nothing deleted")
        icon("Back").performClick()
        waitIcon("red.png")

        // Locking ends the session and the share directory is gone; the PIN then opens the grid
        // again.
        icon("Lock").performClick()
        waitText("Vault locked")
        assertFalse(shares.exists())
        enterPin("PIN", pin)
        click("Unlock")
        waitIcon("red.png")
    }

    @Test
    fun leavingTheAppAfterABiometricPromptStillLocksAtOnce() {
        start()
        // An auto-lock of zero seconds means leaving the app must lock with no delay.
        runBlocking { c.settings.setAutoLockSeconds(0) }
        // The app is in front, as after its launch.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        setUpWithPin()
        waitText("Turn on")
        click("Turn on")
        // The biometric enrolment prompt is cancelled, so the screen reports a failure and the
        // flow goes on as if it were declined.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel")
        waitText("Biometric check failed.")
        click("Not now")
        click("I understand")
        // Biometric unlock is on (the prompt here can't hand back a key), for the next prompt.
        c.vaultManager.completeBiometricEnroll(c.vaultManager.biometricEnrollCipher())
        // The session must lock within 5 seconds of the process stopping.
        leave()
        rule.waitUntil(5_000) { !c.session.isUnlocked }

        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Biometric unlock brings up a prompt; after it is cancelled the PIN field is still there
        // to use.
        click("Biometric unlock")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel")
        enterPin("PIN", pin)
        click("Unlock")
        // A PIN unlock that came after a biometric prompt must still be followed by an immediate
        // lock on leaving.
        rule.waitUntil(10_000) { c.session.isUnlocked }
        leave()
        rule.waitUntil(5_000) { !c.session.isUnlocked }
    }

    @Test
    fun wrongPinsCountThenLockOut() {
        start()
        // Setup leaves the session unlocked, so it is locked by hand to bring up the gate.
        runBlocking { c.vaultManager.setup(CredentialPolicy.Kind.PIN, pin.toCharArray()); c.session.lock() }
        waitText("Vault locked")
        // Four wrong tries count down 4, 3, 2, 1, with singular wording at 1; the fifth wrong
        // entry triggers the lockout.
        for (left in 4 downTo 1) {
            enterPin("PIN", "111111")
            click("Unlock")
            waitText(if (left == 1) "Wrong. 1 try left" else "Wrong. $left tries left")
        }
        enterPin("PIN", "111111")
        click("Unlock")
        // Only the fixed start of the lockout message is matched, up to the beginning of its
        // countdown, within 5 seconds.
        waitText("Too many attempts. Try again later. 0:", 5_000)
        // Locked out, even the right PIN can't be tried.
        enterPin("PIN", pin)
        rule.onNodeWithText("Unlock").assertIsNotEnabled()
        assertFalse(c.session.isUnlocked)
    }

    @Test
    fun changePinThenBackUpResetAndRestore() {
        start()
        runBlocking { c.vaultManager.setup(CredentialPolicy.Kind.PIN, pin.toCharArray()) }
        icon("More").performClick()
        click("Vault settings")
        // Two items are imported directly through the vault; their metadata set is the baseline
        // the restore must reproduce.
        runBlocking { c.vault.import_(listOf(image("a.png", Color.GREEN), image("b.png", Color.YELLOW)), null) { _, _ -> } }
        val before = runBlocking { c.vault.items.first().map { it.meta }.toSet() }

        click("Change PIN")
        field("Current PIN or password").performTextInput(pin)
        field("New PIN or password").performTextInput("730195")
        field("Confirm").performTextInput("730195")
        click("Save")
        // The Changed confirmation appears and must disappear again before the stored credentials
        // are checked.
        waitText("Changed")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Changed")).fetchSemanticsNodes().isEmpty() }
        // The new PIN verifies and the old one no longer does.
        assertTrue(runBlocking { c.vaultManager.verify("730195".toCharArray()) })
        assertFalse(runBlocking { c.vaultManager.verify(pin.toCharArray()) })

        click("Vault backup")
        field("Backup password").performTextInput("tide lantern 42")
        field("Confirm backup password").performTextInput("tide lantern 42")
        click("Create backup")
        // The backup is written to a cache file; the save picker is answered with that file's Uri.
        val file = File(app.cacheDir, "vault.msbackup")
        pickerReturns(Uri.fromFile(file))
        waitText("Backup saved with 2 items")
        icon("Back").performClick()

        click("Reset vault")
        // The reset dialog's toggle must be checked before Erase and reset is tapped.
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        click("Erase and reset")
        waitText("Set up vault")
        // Reset empties the item list, and setup is then repeated through the manager so a vault
        // exists again for the restore.
        assertEquals(emptyList<Any>(), runBlocking { c.vault.items.first() })
        runBlocking { c.vaultManager.setup(CredentialPolicy.Kind.PIN, pin.toCharArray()) }

        // The settings page shows its rows only once the stored settings have loaded again.
        waitText("Restore backup")
        click("Restore backup")
        click("Choose backup file")
        pickerReturns(Uri.fromFile(file))
        field("Backup password").performTextInput("tide lantern 42")
        click("Restore")
        // Restored items must carry the same metadata as before the reset, compared as sets so
        // their order doesn't matter.
        waitText("2 items restored")
        assertEquals(before, runBlocking { c.vault.items.first().map { it.meta }.toSet() })
    }

    @Test
    fun autoLockLocksOnceTheAppStaysInTheBackgroundPastTheTimeout() {
        start()
        runBlocking {
            c.settings.setAutoLockSeconds(1)
            c.vaultManager.setup(CredentialPolicy.Kind.PIN, pin.toCharArray())
        }
        // Time is taken just before the stop, so the measured delay covers the whole background
        // stay.
        val stoppedAt = System.currentTimeMillis()
        leave()
        // Right after the stop the 1-second timeout hasn't passed, so the session is still open.
        assertTrue(c.session.isUnlocked)
        // Polls real time every 20 ms, for at most 10 seconds, until the session locks.
        while (c.session.isUnlocked && System.currentTimeMillis() - stoppedAt < 10_000) Thread.sleep(20)
        assertFalse(c.session.isUnlocked)
        // The lock must not come earlier than the 1-second timeout.
        assertTrue(System.currentTimeMillis() - stoppedAt >= 1_000)
        waitText("Vault locked")
    }

    @Test
    fun expiredTrashIsPurgedWhenTheAppStartsAgain() {
        // No activity is launched; the test works on the container and then reruns the
        // application's onCreate.
        val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
        StubDevice.install(app)
        c = app.container
        val (old, recent) = runBlocking {
            c.vaultManager.setup(CredentialPolicy.Kind.PIN, pin.toCharArray())
            c.vault.import_(listOf(image("old.png", Color.RED), image("new.png", Color.BLUE)), null) { _, _ -> }
            val items = c.vault.items.first()
            // Both items go to the trash first, so the only difference between them is the
            // deletion time set next.
            c.vault.trash(items.map { it.id })
            items.first { it.meta.name == "old.png" }.id to items.first { it.meta.name == "new.png" }.id
        }
        // Only old.png's deletion time is pushed back 31 days, that is 31 × 86,400,000 ms before
        // now.
        runBlocking { c.db.vault().setDeleted(listOf(old), System.currentTimeMillis() - 31 * 86_400_000L) }
        // A new start of the process: the app's own start-up steps run over the same files.
        app.onCreate()
        // The database is read through app.container after onCreate has run.
        val db = app.container.db.vault()
        val end = System.currentTimeMillis() + 10_000
        // The purge doesn't finish inside onCreate, so the row is polled for up to 10 seconds.
        while (runBlocking { db.item(old) } != null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(null, runBlocking { db.item(old) })
        // The purge removes the item's encrypted blob as well as its row, while the recently
        // trashed item stays.
        assertFalse(File(app.filesDir, "vault/blobs/$old.enc").exists())
        assertTrue(runBlocking { db.item(recent) } != null)
    }
}
