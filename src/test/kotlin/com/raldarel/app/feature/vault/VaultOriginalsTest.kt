/*
 * Runs one Robolectric scenario end to end: two PNG images go into the stub media store's image
 * collection, are imported into a vault set up with a PIN, and are then picked in the vault grid
 * to have their gallery originals removed. The Compose UI is driven through the empty compose
 * rule, which attaches to an activity the test launches by the vault link. The main looper's clock
 * is moved by hand so that work finished off the main thread gets delivered. The system's trash
 * consent is answered by handing the captured intent sender to StubMediaStore and dispatching
 * RESULT_OK to the activity's result registry. After that, both originals must report as trashed.
 */
package com.raldarel.app.feature.vault

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.MainActivity
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.security.CredentialPolicy
import com.raldarel.app.library.putMedia
import com.raldarel.stubs.StubDevice
import com.raldarel.stubs.StubMediaStore
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The vault's originals in the gallery, in a JVM of their own: after the other vault tests the consent request never came. */
@RunWith(RobolectricTestRunner::class)
class VaultOriginalsTest {
    /**
     * The empty rule creates no activity; the test launches MainActivity itself through
     * ActivityScenario and the rule finds its composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Read through a getter, so each use fetches the application context of the current run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<RaldaRelApp>()

    /**
     * Encodes a 48×48 bitmap filled with one colour as PNG bytes; the two colours keep the two
     * imported files distinct in content.
     */
    private fun png(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Waits for [done] while the main looper and its clock run what work off the main thread hands back. */
    private fun idleUntil(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
    /**
     * True while at least one node's text contains [s]; substring matching lets a longer status
     * line still match.
     */
    private fun shown(s: String) = rule.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun originalsOfTheSelectedItemsGoToTheTrashAfterConsent() {
        // Device stubs go in before the container is read, and the media read permissions let the
        // gallery be queried.
        StubDevice.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val c = app.container
        val gallery = Uri.parse("content://media/external/images/media")
        // Each pair becomes one row in the image collection; the returned Uris are both what the
        // vault imports and what is checked for trashing at the end.
        val originals = listOf("red.png" to Color.RED, "blue.png" to Color.BLUE).map { (name, color) -> putMedia(app, gallery, name, "image/png", png(color)) }
        // Onboarding, vault setup and import all finish before launch, so the grid opens with both
        // items and no gate in the way.
        runBlocking {
            c.settings.setOnboardingDone(true)
            c.vaultManager.setup(CredentialPolicy.Kind.PIN, "482915".toCharArray())
            c.vault.import_(originals, null) { _, _ -> }
        }
        lateinit var activity: MainActivity
        // The vault link lands on the vault tab; the activity is kept so its shadow's intent
        // sender requests can be read later.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("raldarel://vault"), app, MainActivity::class.java)).onActivity { activity = it }
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("blue.png")).fetchSemanticsNodes().isNotEmpty() }
        // The long click on red.png starts a selection, and the plain click on blue.png adds the
        // second item to it.
        rule.onNodeWithContentDescription("red.png").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("blue.png").performClick()
        rule.onNodeWithText("Remove originals from gallery").performClick()
        // Both vault items must be matched to their gallery originals before the trash step is
        // offered.
        idleUntil { shown("2 vault items checked, 2 originals found") }
        rule.onNodeWithText("Move to trash").performClick()
        // The trash request goes out as an intent sender; polling the shadow until one is recorded
        // shows the app has asked the system for consent.
        idleUntil { shadowOf(activity).lastIntentSenderRequest != null }
        // The system's trash consent: the user allows it and the system trashes both.
        val request = shadowOf(activity).lastIntentSenderRequest
        StubMediaStore.accept(request.intentSender)
        // Dispatching under the request's own code routes the result to the launcher that started
        // it; RESULT_OK stands for the user's consent.
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        idleUntil { shown("2 originals moved to the trash, 0 skipped.") }
        // Each original is checked through the vault's own query of the gallery, not only through
        // the summary text.
        assertTrue(originals.all { runBlocking { c.vault.galleryOriginalIsTrashed(it) } })
    }
}
