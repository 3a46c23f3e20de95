/*
 * Tests Telemetry counting and upload against the StubServer. Counts are kept per UTC day under
 * metric names, sent once, and subtracted from pending, so a later upload sends only new counts.
 * Turning it off keeps the flag, drops pending counts and sends nothing. buildBody adds a country
 * field only for a country code, which comes from the lambda given to the constructor.
 */
package com.raldarel.app.core.telemetry

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.raldarel.stubs.StubServer
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelemetryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer
    /**
     * The server keys counts as the UTC date, "|", then the metric, so expected keys use the same
     * date.
     */
    private val today = LocalDate.now(ZoneOffset.UTC).toString()

    @Before fun start() {
        val dir = File(context.cacheDir, "stub").apply { mkdirs() }
        server = StubServer(File(dir, "none.json"), File(dir, "push.json"), dir)
    }
    @After fun stop() = server.close()

    @Test
    fun countsArePostedOnceAndSubtracted() = runBlocking {
        val telemetry = Telemetry(context) { "DE" }
        telemetry.count("download_ok", 3)
        telemetry.count("error:config")
        // not_a_metric never reaches the server; only the two known names are posted.
        telemetry.count("not_a_metric")

        assertEquals(Telemetry.UploadResult.Sent, telemetry.upload())
        assertEquals(mapOf("$today|download_ok" to 3, "$today|error:config" to 1), server.telemetryCounts.toMap())
        // With nothing new pending, upload reports Nothing and makes no second post.
        assertEquals(Telemetry.UploadResult.Nothing, telemetry.upload())
        assertEquals(1, server.telemetryPosts.get())

        telemetry.count("download_ok")
        assertEquals(Telemetry.UploadResult.Sent, telemetry.upload())
        // The server adds the counts up: 3 from the first post plus 1 gives 4.
        assertEquals(4, server.telemetryCounts["$today|download_ok"])
    }

    @Test
    fun switchedOffItKeepsTheFlagDropsPendingCountsAndSendsNothing() = runBlocking {
        val telemetry = Telemetry(context) { null }
        telemetry.markActive()
        telemetry.count("download_fail")
        telemetry.enabled = false
        telemetry.count("download_fail")

        // A new instance reads enabled as false, so the flag outlives the instance.
        assertFalse(Telemetry(context) { null }.enabled)
        // Both the active-day mark and the count recorded before switching off are gone from
        // pending.
        assertTrue(telemetry.pending().isEmpty())
        assertEquals(Telemetry.UploadResult.Disabled, telemetry.upload())
        assertEquals(0, server.telemetryPosts.get())
    }

    @Test
    fun theBatchCarriesTheCountryOnlyWhenItIsACountryCode() {
        val days = mapOf(today to mapOf("active_day" to 1))
        assertTrue(Telemetry.buildBody(days, 6, "DE").contains("\"country\":\"DE\""))
        // "Germany" is not a code, so the country key is left out entirely.
        assertFalse(Telemetry.buildBody(days, 6, "Germany").contains("country"))
    }
}
