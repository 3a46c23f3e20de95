package com.raldarel.app.core.ads

import android.app.Activity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.RaldaRelApp
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = RaldaRelApp::class)
class BannerAdTest {
    @get:Rule val rule = createComposeRule()
    private val app: RaldaRelApp = ApplicationProvider.getApplicationContext()

    @Test
    fun afterConsentABannerThatGetsNoFillIsHidden() {
        val ads = app.container.ads
        rule.setContent {
            CompositionLocalProvider(LocalAppContainer provides app.container) {
                BannerAd(AdPlacements.HOME_BANNER, Modifier.testTag("banner"))
            }
        }
        rule.onNodeWithTag("banner").assertDoesNotExist()

        ads.gatherConsent(Robolectric.buildActivity(Activity::class.java).setup().get())
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ads.ready.value }
        // A banner is requested for the slot; the no-fill answer removes it.
        assertNotNull(ads.resolve(AdPlacements.HOME_BANNER))
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("banner")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("banner").assertDoesNotExist()
    }
}
