/*
 * Tests RemoteConfigRepository against the StubServer, using envelopes signed by TestSigner. It
 * covers applying a valid config, the ETag-based Unchanged answer, restoring from cache, expiry,
 * rejection of bad signatures and expired envelopes, ignoring older revisions, and the ad
 * placement fallback. Each refresh reads envelope.json, which the tests rewrite to change what is
 * served. The repository's clock reads the mutable now field, so moving now moves time without
 * waiting.
 */
package com.raldarel.app.core.remoteconfig

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.core.telemetry.Telemetry
import com.raldarel.stubs.StubServer
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteConfigTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val dir = File(context.cacheDir, "stub").apply { mkdirs() }
    private val served = File(dir, "envelope.json")
    private lateinit var server: StubServer
    /**
     * There is one key pair per test instance, and repo() trusts only its public key.
     */
    private val signer = TestSigner()
    /**
     * This is the start instant in epoch milliseconds. config() sets issuedAt to it and, by
     * default, expiresAt one day later (86,400,000 ms).
     */
    private var now = 1_800_000_000_000L

    @Before fun start() { server = StubServer(served, File(dir, "push.json"), dir) }
    @After fun stop() = server.close()

    /**
     * The clock lambda reads now on each call, so later changes to now are seen by every
     * repository built here.
     */
    private fun repo() = RemoteConfigRepository(context, server.baseUrl, signer.keys) { now }

    private fun config(revision: Int, expiresAt: Long = now + 86_400_000L, downloads: Boolean = false) = RemoteConfig(
        schemaVersion = 1, revision = revision, issuedAt = now, expiresAt = expiresAt,
        features = listOf(Feature(FeatureIds.DOWNLOADS, enabled = downloads)),
    )

    @Test
    fun signedConfigFromTheServerIsVerifiedAppliedAndGatesAFeature() = runBlocking {
        val repo = repo()
        // With no config applied, no feature is blocked.
        assertFalse(repo.feature(FeatureIds.DOWNLOADS).blocked)
        served.writeText(signer.envelope(config(revision = 3)))

        assertEquals(RemoteConfigRepository.RefreshResult.Applied(3), repo.refresh())
        // Revision 3 has downloads disabled, so DOWNLOADS is blocked. VAULT is not in the feature
        // list and stays open.
        assertTrue(repo.feature(FeatureIds.DOWNLOADS).blocked)
        assertFalse(repo.feature(FeatureIds.VAULT).blocked)
        // The second fetch sends the ETag and the server answers 304.
        assertEquals(RemoteConfigRepository.RefreshResult.Unchanged, repo.refresh())
        // A new start restores the stored envelope after verifying it again.
        val restarted = repo().apply { loadCached() }
        // The second repository reaches revision 3 through loadCached alone, without calling
        // refresh.
        assertEquals(3, restarted.config.value?.revision)
        // Once it expires the gate opens again.
        now += 2 * 86_400_000L
        // now is two days past issue and one day past expiresAt, so the cached config no longer
        // blocks the feature.
        assertFalse(restarted.feature(FeatureIds.DOWNLOADS).blocked)
    }

    @Test
    fun tamperedExpiredAndRolledBackEnvelopesAreRejectedAndCounted() = runBlocking {
        val telemetry = Telemetry(context) { null }
        // Each rejection is counted under error:config through this hook.
        val repo = repo().apply { onRejected = { telemetry.count("error:config") } }
        served.writeText(signer.envelope(config(revision = 5)))
        assertEquals(RemoteConfigRepository.RefreshResult.Applied(5), repo.refresh())

        // Payload swapped for one that enables the feature, signature kept.
        val env = Json.decodeFromString(SignedEnvelope.serializer(), signer.envelope(config(revision = 6)))
        val forged = Json.encodeToString(RemoteConfig.serializer(), config(revision = 6, downloads = true))
        // The signature comes from revision 6 with downloads off, but the payload is replaced by
        // the Base64 of revision 6 with downloads on.
        served.writeText(Json.encodeToString(SignedEnvelope.serializer(), env.copy(payload = Base64.getEncoder().encodeToString(forged.toByteArray()))))
        assertEquals(RemoteConfigRepository.RefreshResult.Rejected("BAD_SIGNATURE"), repo.refresh())

        // expiresAt is one millisecond before now, so the envelope is rejected as EXPIRED.
        served.writeText(signer.envelope(config(revision = 7, expiresAt = now - 1)))
        assertEquals(RemoteConfigRepository.RefreshResult.Rejected("EXPIRED"), repo.refresh())

        // An older revision is a replay: the applied config stays and it is not counted as an error.
        served.writeText(signer.envelope(config(revision = 4, downloads = true)))
        assertEquals(RemoteConfigRepository.RefreshResult.Unchanged, repo.refresh())

        assertEquals(5, repo.config.value?.revision)
        assertTrue(repo.feature(FeatureIds.DOWNLOADS).blocked)
        // The count is 2: one for the bad signature and one for the expired envelope. The older
        // revision adds nothing. The sum runs over every day in pending().
        assertEquals(2, telemetry.pending().values.sumOf { it["error:config"] ?: 0 })
        // A config signed by a key the app does not hold is refused too.
        val stranger = RemoteConfigRepository(context, server.baseUrl, TestSigner().keys) { now }
        assertEquals(RemoteConfigRepository.RefreshResult.Rejected("BAD_SIGNATURE"), stranger.refresh())
    }

    @Test
    fun withoutAConfigAdsFallBackAndAPlacementOutsideTheConfigIsNull() = runBlocking {
        val repo = repo()
        // With no config, the placement is returned enabled.
        assertEquals(Placement("home_banner", "banner", true), repo.placement("home_banner", "banner"))
        served.writeText(signer.envelope(config(revision = 1).copy(ads = AdsConfig(killSwitch = true))))
        repo.refresh()
        // The ads kill switch turns the same placement into null.
        assertNull(repo.placement("home_banner", "banner"))
    }
}
