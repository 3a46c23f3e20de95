// STAND-IN for the device's parts that Robolectric lacks, put in place the same way by AppLauncher
// and by the tests: the Android keystore (KeystoreProvider), the primary shared storage a phone
// has (a folder and its mounted primary volume; all-files access starts at its app-op's default)
// and the media store (StubMediaStore). The shadows among them are listed in robolectric.properties.
// With native graphics it also decodes one small picture from a file first, on the calling thread: the
// first native decodes of a JVM, started at once on the image loader's threads, can hang it or abort it.
package com.raldarel.stubs

import android.app.AppOpsManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import java.io.File
import java.security.Security
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder

object StubDevice {
    fun install(context: Context) {
        val app = context.applicationContext
        StubMediaStore.install()
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val png = File(app.cacheDir, "first-decode.png")
            png.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(png))
        }
        // One keystore per app install: a new app (each test's) starts empty, the same app keeps its keys.
        if ((Security.getProvider("AndroidKeyStore") as? KeystoreProvider)?.app !== app) {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(KeystoreProvider(app))
        }
        val storage = app.getSystemService(StorageManager::class.java)
        if (storage.storageVolumes.none { it.isPrimary }) {
            val dir = ShadowEnvironment.addExternalDir("emulated/0")
            shadowOf(storage).addStorageVolume(
                StorageVolumeBuilder("emulated;0", dir, "Internal shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(true).setIsEmulated(true).build(),
            )
            // As on a phone, all-files access is the op's default (not granted) until the user allows it.
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT,
            )
        }
    }
}
