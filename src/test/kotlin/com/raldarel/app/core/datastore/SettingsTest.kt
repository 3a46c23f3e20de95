/*
 * Writes many settings through one SettingsRepository and reads them back through a second
 * instance. It checks that the values persist to the DataStore file and that some are normalised
 * on the way, such as the clamped concurrency and the filtered tool list. The last part reads the
 * raw preferences file as text and checks that each setting is stored under a single key name.
 */
package com.raldarel.app.core.datastore

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.core.designsystem.ThemeMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun settingsWrittenAreReadBackByANewRepositoryUnderOneKeyEach() = runBlocking {
        val w = SettingsRepository(context)
        w.setTheme(ThemeMode.DARK)
        w.setOnboardingDone()
        w.setAutoLockSeconds(15)
        w.setDownloadConcurrency(9)
        w.setDownloadNotifications(false)
        w.setQuickTools(listOf("duplicates", "unknown", "photo_compress"))
        w.setAppLock(true)
        w.setReduceMotion(true)
        // Stores a failure count with a time; vaultFailures reads both back as one pair.
        w.setVaultFailures(5, 1234L)
        // Two workflows make adState's count 2, while its interstitial time stays 0.
        w.recordWorkflow()
        w.recordWorkflow()

        val r = SettingsRepository(context)
        val s = r.current()
        assertEquals(ThemeMode.DARK, s.theme)
        assertTrue(s.onboardingDone && s.appLockEnabled && s.reduceMotion)
        assertEquals(15, s.autoLockSeconds)
        // Clamped to the 1..6 the download slots allow.
        assertEquals(6, s.downloadConcurrency)
        assertFalse(s.downloadNotifications)
        // Saved order of known tools first, the other defaults appended, unknown ids dropped.
        assertEquals(listOf("duplicates", "photo_compress", "video_compress", "audio_extract", "video_convert", "video_trim"), s.quickTools)
        assertFalse(s.pro)
        assertEquals(5 to 1234L, r.vaultFailures())
        assertEquals(0L to 2, r.adState())
        // Recording an interstitial stores its time and resets the workflow count to 0.
        r.recordInterstitial(99)
        assertEquals(99L to 0, r.adState())

        // The two former pieces wrote three settings under other names; only one name is left.
        val stored = File(context.filesDir, "datastore/settings.preferences_pb").readText(Charsets.ISO_8859_1)
        listOf("auto_lock_seconds", "download_concurrency", "download_notifications").forEach { assertTrue(it, it in stored) }
        listOf("autolock_s", "dl_concurrency", "dl_notifications").forEach { assertFalse(it, it in stored) }
    }
}
