/*
 * Boots the real MainActivity under Robolectric at a fixed 411×891 dp window with native graphics,
 * then reports what it shows. Order matters: the stub device is installed and the startup provider
 * created before any activity exists, and the onboarding flag is written before launch so the
 * first screen reflects it.
 */
package com.raldarel.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldarel.stubs.StubDevice
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The start command (README), not a test: Robolectric plays the device. It starts the app from the
 * launcher intent, or from the `raldarel://` link in -Droute, as a first-time user or, with
 * -Dreturning=true, as one who finished onboarding; waits for the screen, prints its texts and writes
 * target/screen.png. Run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<RaldaRelApp>()
        StubDevice.install(app)
        // Robolectric does not create manifest providers itself, so initializers registered with
        // androidx-startup run here, before the activity starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        if (System.getProperty("returning") == "true") runBlocking { app.container.settings.setOnboardingDone() }
        // A missing property becomes empty, which selects the launcher intent.
        val route = System.getProperty("route").orEmpty()
        val intent = if (route.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(route))
        }.setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            // Any node carrying text marks the first screen as drawn; the wait gives up after 10
            // s, and waitForIdle then lets pending recompositions settle.
            compose.waitUntil(10_000) { compose.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            println("Screen (${route.ifBlank { "launcher" }}):")
            // The unmerged tree prints each text inside merged rows on its own line, and flatMap
            // handles nodes that carry several texts.
            compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("  ${it.text}") }
            val png = File("target/screen.png")
            // Drawn on the main thread at the decor view's laid-out size; the quality of 100 is
            // ignored for PNG. The path is relative to the working directory.
            it.onActivity { activity ->
                val root = activity.window.decorView
                val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(shot))
                png.outputStream().use { out -> shot.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
    }
}
