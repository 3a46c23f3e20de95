/*
 * Maps the API level to the runtime permission names for media, notifications and legacy writes,
 * then checks which of them are granted. visual and audio chain granted() into visualLevel or
 * audioLevel to turn that set into an AccessLevel. Because the level functions take the SDK as a
 * parameter, their results can be worked out for any API level. It also reports whether "all
 * files" access is held and whether trash is supported.
 */
package com.raldarel.app.core.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

object MediaAccess {
    private const val M33_IMAGES = "android.permission.READ_MEDIA_IMAGES"
    private const val M33_VIDEO = "android.permission.READ_MEDIA_VIDEO"
    private const val M33_AUDIO = "android.permission.READ_MEDIA_AUDIO"
    const val VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"

    fun visualPermissions(sdk: Int = Build.VERSION.SDK_INT): Array<String> = when {
        // From API 34 the user-selected permission is included so that a partial photo grant can
        // be requested and detected.
        sdk >= 34 -> arrayOf(M33_IMAGES, M33_VIDEO, VISUAL_USER_SELECTED)
        sdk >= 33 -> arrayOf(M33_IMAGES, M33_VIDEO)
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun audioPermissions(sdk: Int = Build.VERSION.SDK_INT): Array<String> = when {
        sdk >= 33 -> arrayOf(M33_AUDIO)
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Only API 28 and below need the write permission; above that the array is empty, so
     * legacyWriteGranted returns true because all() on an empty array is true.
     */
    fun legacyWritePermissions(sdk: Int = Build.VERSION.SDK_INT): Array<String> = when {
        sdk <= 28 -> arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else -> emptyArray()
    }

    /**
     * Below API 33 nothing is requested, so notificationsGranted returns true there.
     */
    fun notificationPermissions(sdk: Int = Build.VERSION.SDK_INT): Array<String> = when {
        sdk >= 33 -> arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        else -> emptyArray()
    }

    /**
     * The branch order matters. Both images and video give FULL, either one alone gives PARTIAL,
     * and on API 34 and up the user-selected grant alone gives PARTIAL. For example, SDK 34 with
     * only VISUAL_USER_SELECTED fails the first two branches and hits the third. Below API 33 only
     * READ_EXTERNAL_STORAGE counts.
     */
    fun visualLevel(sdk: Int, granted: Set<String>): AccessLevel = when {
        sdk >= 33 && granted.contains(M33_IMAGES) && granted.contains(M33_VIDEO) -> AccessLevel.FULL
        sdk >= 33 && (granted.contains(M33_IMAGES) || granted.contains(M33_VIDEO)) -> AccessLevel.PARTIAL
        sdk >= 34 && granted.contains(VISUAL_USER_SELECTED) -> AccessLevel.PARTIAL
        sdk < 33 && granted.contains(Manifest.permission.READ_EXTERNAL_STORAGE) -> AccessLevel.FULL
        else -> AccessLevel.NONE
    }

    /**
     * FULL only when every permission audioPermissions lists for that SDK is in the set, for
     * example READ_MEDIA_AUDIO on API 33; otherwise NONE, with no partial level.
     */
    fun audioLevel(sdk: Int, granted: Set<String>): AccessLevel =
        if (audioPermissions(sdk).all { it in granted }) AccessLevel.FULL else AccessLevel.NONE

    /**
     * Returns the subset of perms that is currently granted; duplicate names collapse in the set.
     */
    fun granted(context: Context, perms: Array<String>): Set<String> =
        perms.filter { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }.toSet()

    fun visual(context: Context): AccessLevel =
        visualLevel(Build.VERSION.SDK_INT, granted(context, visualPermissions()))

    fun audio(context: Context): AccessLevel =
        audioLevel(Build.VERSION.SDK_INT, granted(context, audioPermissions()))

    fun notificationsGranted(context: Context): Boolean =
        notificationPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    fun legacyWriteGranted(context: Context): Boolean =
        legacyWritePermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * True from API 30 upward.
     */
    fun trashSupported(sdk: Int = Build.VERSION.SDK_INT): Boolean = sdk >= 30

    /**
     * "All files" access (MANAGE_EXTERNAL_STORAGE); it does not exist below API 30, so false there.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isAllFilesGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()

    /** The system page where the user grants this package "all files" access. */
    fun intentForGrantingAllFilesAccess(packageName: String): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName"))
}
