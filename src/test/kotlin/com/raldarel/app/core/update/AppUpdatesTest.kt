/*
 * Checks AppUpdates state. It is Idle before any check and Unavailable when no installer is
 * recorded. It is still Unavailable when the installer is the store package, because its update
 * service is absent under Robolectric. That second check finishes through the main looper, so the
 * looper is idled before the state is read.
 */
package com.raldarel.app.core.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdatesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun checkReportsItsState() {
        val updates = AppUpdates(context)
        assertEquals(AppUpdates.State.Idle, updates.state.value)
        // Sideloaded (no installer): in-app updates are unavailable.
        updates.check()
        assertEquals(AppUpdates.State.Unavailable, updates.state.value)

        // Installed by Play: the check asks Play, which this host does not have.
        shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
        updates.check()
        // Runs queued main-thread work so the outcome of the second check is applied before the
        // assert.
        ShadowLooper.idleMainLooper()
        assertEquals(AppUpdates.State.Unavailable, updates.state.value)
    }
}
