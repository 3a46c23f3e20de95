/*
 * Checks the ad manager against a local StubServer that serves a signed remote-config envelope.
 * One test drives consent and a workflow completion without a config. The other loads a config
 * with per-placement caps and checks which placements still resolve. Each test builds its own
 * RemoteConfigRepository, pointed at the server's base URL and trusting the TestSigner's keys,
 * then an AdsManager on a fresh SupervisorJob scope. Ad state is persisted through
 * SettingsRepository, so counts are checked against the values read before the action rather than
 * against absolute numbers.
 */
package com.raldarel.app.core.ads

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.core.datastore.SettingsRepository
import com.raldarel.app.core.remoteconfig.AdsConfig
import com.raldarel.app.core.remoteconfig.Placement
import com.raldarel.app.core.remoteconfig.RemoteConfig
import com.raldarel.app.core.remoteconfig.RemoteConfigRepository
import com.raldarel.app.core.remoteconfig.TestSigner
import com.raldarel.stubs.StubServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdsManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * served is the file the stub server answers with; only the caps test writes it.
     */
    private val dir = File(context.cacheDir, "stub").apply { mkdirs() }
    private val served = File(dir, "envelope.json")
    private lateinit var server: StubServer
    private val signer = TestSigner()
    private val settings = SettingsRepository(context)

    /**
     * A fresh StubServer over the same envelope file and directory is built before each test and
     * closed after it.
     */
    @Before fun start() { server = StubServer(served, File(dir, "push.json"), dir) }
    @After fun stop() = server.close()

    /** Runs the main looper until [done] holds (the manager hops between IO and Main). */
    private fun idleUntil(done: () -> Boolean) {
        // Polls against a 10-second wall-clock limit; on timeout it returns without failing, so
        // the assertions after each call report the failure.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        // One last idle runs any main-thread work posted just before the condition turned true.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun consentThenNoFillShowsNoInterstitialAndRecordsTheWorkflow() = runBlocking {
        val remote = RemoteConfigRepository(context, server.baseUrl, signer.keys)
        // A SupervisorJob scope keeps a failing child coroutine from cancelling its siblings in
        // the manager's scope.
        val ads = AdsManager(context, settings, CoroutineScope(SupervisorJob()), remote)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertFalse(ads.ready.value)

        ads.gatherConsent(activity)
        idleUntil { ads.ready.value }
        assertTrue(ads.ready.value)
        assertFalse(ads.privacyOptionsRequired.value)
        // Without a config the banner slot resolves to the built-in unit; its load then fails.
        assertEquals("ca-app-pub-3940256099942544/9214589741", ads.resolve(AdPlacements.HOME_BANNER)?.unitId)

        // adState pairs the last interstitial time with the workflow count; starting values are
        // read first so the checks hold whatever state the settings already carry.
        val (lastShown, before) = settings.adState()
        ads.onWorkflowCompleted(activity)
        // The count is recorded asynchronously, so the test waits until it rises past its starting
        // value.
        idleUntil { runBlocking { settings.adState().second } > before }
        assertEquals(before + 1, settings.adState().second)
        // No fill: nothing was shown, so no interstitial time was recorded.
        assertEquals(lastShown, settings.adState().first)
    }

    @Test
    fun capsAndSensitiveScreensHoldBackPlacements() = runBlocking {
        served.writeText(signer.envelope(RemoteConfig(
            schemaVersion = 1, revision = 1, issuedAt = 0, expiresAt = Long.MAX_VALUE,
            ads = AdsConfig(placements = listOf(
                Placement(AdPlacements.HOME_BANNER, "banner", true, sessionCap = 1),
                Placement(AdPlacements.RESULTS_INTERSTITIAL, "interstitial", true, dailyCap = 2),
            )),
        )))
        val remote = RemoteConfigRepository(context, server.baseUrl, signer.keys)
        // Loads the served envelope before the manager is built, so the first resolve already sees
        // the caps.
        remote.refresh()
        val ads = AdsManager(context, settings, CoroutineScope(SupervisorJob()), remote)

        assertNotNull(ads.resolve(AdPlacements.HOME_BANNER))
        // sessionCap = 1: after one recordShown the banner no longer resolves in this manager.
        ads.recordShown(AdPlacements.HOME_BANNER)
        assertNull(ads.resolve(AdPlacements.HOME_BANNER))

        // dailyCap = 2: two resolve-and-record rounds pass and the third resolve returns null.
        repeat(2) { assertNotNull(ads.resolve(AdPlacements.RESULTS_INTERSTITIAL)); ads.recordShown(AdPlacements.RESULTS_INTERSTITIAL) }
        assertNull(ads.resolve(AdPlacements.RESULTS_INTERSTITIAL))
        // Not in the config, and rewarded ads are never served.
        assertNull(ads.resolve(AdPlacements.DOWNLOADS_NATIVE))
        assertNull(ads.resolve(AdPlacements.OPTIONAL_REWARDED))

        // A second manager on the same settings resolves the banner again, so the session cap is
        // counted per manager instance.
        val fresh = AdsManager(context, settings, CoroutineScope(SupervisorJob()), remote)
        assertNotNull(fresh.resolve(AdPlacements.HOME_BANNER))
        // While sensitiveScreenVisible is true, even a placement under its cap resolves to null.
        fresh.sensitiveScreenVisible = true
        assertNull(fresh.resolve(AdPlacements.HOME_BANNER))
    }
}
