/*
 * Sets up the process-wide application state. It builds the AppContainer, runs startup steps in a
 * fixed order, then launches background maintenance off the main thread. It also supplies the
 * image loader and the WorkManager configuration. Compose code reaches the same container through
 * LocalAppContainer.
 */
package com.raldarel.app

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.video.VideoFrameDecoder
import com.raldarel.app.core.remoteconfig.RemoteConfigWorker
import com.raldarel.app.core.work.Notifications
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class RaldaRelApp : Application(), SingletonImageLoader.Factory, Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Must be assigned first, since every later step reads the container.
        container = AppContainer(this)

        container.telemetry.installCrashCounter()
        container.remoteConfig.onRejected = { container.telemetry.count("error:config") }
        Notifications.createChannels(this)
        container.push.initializeCached()
        // runBlocking holds the main thread until vault cleanup finishes, so it completes before
        // cached config loads and before any UI starts.
        runBlocking(Dispatchers.IO) { container.vault.cleanupOnStart() }

        container.remoteConfig.loadCached()
        RemoteConfigWorker.schedule(this)

        // Background maintenance; each step runs independently of the others' failures.
        container.scope.launch {
            runCatching { container.vault.purgeExpired() }
            runCatching { container.downloads.reconcile() }
            runCatching { container.remoteConfig.refresh() }
            runCatching { container.push.sync() }
            runCatching { container.telemetry.upload() }
        }
        // Registered last, once the container and its startup steps are in place.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AutoLockObserver(container))
    }

    // No manifest merging brings androidx.startup's initializer here: WorkManager starts on first use.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components {
                add(VideoFrameDecoder.Factory())
                // AnimatedImageDecoder relies on the platform ImageDecoder from API 28 (P), so
                // older devices fall back to GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(AnimatedImageDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()
}

/**
 * Reading this without a provider above it throws through error().
 */
val LocalAppContainer: ProvidableCompositionLocal<AppContainer> =
    staticCompositionLocalOf<AppContainer> { error("AppContainer not provided") }
