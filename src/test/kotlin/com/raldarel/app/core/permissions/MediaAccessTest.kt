/*
 * Checks how MediaAccess turns an SDK level and a set of granted permission names into an
 * AccessLevel for visual media and for audio, and that it builds the settings intent for all-files
 * access. Each assertion stands alone with no shared state, so a plain Application is enough.
 */
package com.raldarel.app.core.permissions

import android.Manifest
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaAccessTest {
    @Test
    fun accessLevelsFollowTheGrantsOfEachSdk() {
        val images = "android.permission.READ_MEDIA_IMAGES"
        val video = "android.permission.READ_MEDIA_VIDEO"
        assertEquals(AccessLevel.FULL, MediaAccess.visualLevel(34, setOf(images, video, MediaAccess.VISUAL_USER_SELECTED)))
        // On 34 both media grants give FULL, while the user-selected grant alone gives only
        // PARTIAL.
        assertEquals(AccessLevel.PARTIAL, MediaAccess.visualLevel(34, setOf(MediaAccess.VISUAL_USER_SELECTED)))
        // On 33 one of the two media grants on its own counts as PARTIAL.
        assertEquals(AccessLevel.PARTIAL, MediaAccess.visualLevel(33, setOf(video)))
        // READ_EXTERNAL_STORAGE gives FULL on 32 but NONE from 33 on.
        assertEquals(AccessLevel.NONE, MediaAccess.visualLevel(33, setOf(Manifest.permission.READ_EXTERNAL_STORAGE)))
        assertEquals(AccessLevel.FULL, MediaAccess.visualLevel(32, setOf(Manifest.permission.READ_EXTERNAL_STORAGE)))
        assertEquals(AccessLevel.NONE, MediaAccess.audioLevel(33, setOf(Manifest.permission.READ_EXTERNAL_STORAGE)))
        val intent = MediaAccess.intentForGrantingAllFilesAccess("com.raldarel.app")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:com.raldarel.app", intent.dataString)
    }
}
