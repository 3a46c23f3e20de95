/*
 * Launches the real MainActivity on a tall phone-sized screen and checks the Home banner's life
 * cycle. Once consent marks ads ready, opening the Home tab must add an AdView to the view tree.
 * After the load reports no fill, that AdView must be removed again. A global-layout listener
 * latches whether a banner was ever present, because it can appear and vanish between two polls of
 * the wait loop.
 */
package com.raldarel.app.core.ads

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.AdView
import com.raldarel.app.MainActivity
import com.raldarel.app.R
import com.raldarel.app.RaldaRelApp
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BannerAdTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: RaldaRelApp = ApplicationProvider.getApplicationContext()

    @Test
    fun afterConsentHomeRequestsItsBannerAndANoFillRemovesIt() {
        // Onboarding is marked done so the launch goes straight into the app.
        runBlocking { app.container.settings.setOnboardingDone(true) }
        // Opened on Tools, so Home is watched from its first frame once consent is in.
        val tools = Intent(Intent.ACTION_VIEW, Uri.parse("raldarel://tools")).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(tools).use { scenario ->
            rule.waitUntil(10_000) { app.container.ads.ready.value }
            var shown = false
            // banners starts as a lambda returning false and is replaced inside onActivity, where
            // the decor view is reachable.
            var banners = { false }
            scenario.onActivity { a ->
                val root = a.window.decorView
                banners = { root.allViews.any { it is AdView } }
                root.viewTreeObserver.addOnGlobalLayoutListener { shown = shown || banners() }
            }
            rule.onNodeWithText(app.getString(R.string.tab_home)).performClick()
            rule.waitUntil(10_000) { shown }
            // The stand-in answers no fill: the banner leaves the screen.
            rule.waitUntil(10_000) { !banners() }
        }
    }
}
