/*
 * Checks that resource ids resolve to the expected values in the app and in the splash-screen and
 * AppCompat libraries, using a plain Application so the app's own start-up never runs. One test
 * follows the theme chain: the starting theme's post-splash attribute must name the main theme,
 * whose colorPrimary must equal the brand blue. The other pins formatted strings, plural forms,
 * non-zero colours and the exact set of view ids in the native ad layout.
 */
package com.raldarel.app

import android.app.Application
import android.content.res.Resources
import android.util.TypedValue
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val res: Resources = ApplicationProvider.getApplicationContext<Application>().resources

    @Test
    fun appAndLibraryResourcesResolveAtTheirIds() {
        assertEquals("Theme.RaldaRel", res.getResourceEntryName(R.style.Theme_RaldaRel))
        val theme = res.newTheme().apply { applyStyle(R.style.Theme_RaldaRel_Starting, true) }
        val splash = TypedValue()
        // With resolveRefs true the reference is followed, so resourceId holds the style that the
        // attribute names.
        assertTrue(theme.resolveAttribute(androidx.core.splashscreen.R.attr.postSplashScreenTheme, splash, true))
        assertEquals(R.style.Theme_RaldaRel, splash.resourceId)
        val app = res.newTheme().apply { applyStyle(R.style.Theme_RaldaRel, true) }
        val primary = TypedValue()
        assertTrue(app.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true))
        // primary.data holds the resolved ARGB value, compared with the colour resource itself.
        assertEquals(res.getColor(R.color.ms_brand_blue, null), primary.data)
        assertTrue(res.getString(androidx.appcompat.R.string.abc_action_bar_up_description).isNotBlank())
    }

    @Test
    fun stringsPluralsColoursAndLayoutFitTheirCallers() {
        // The expected texts are the default-locale strings, so the format arguments and plural
        // forms are checked as users would read them.
        assertEquals("3 checked, 1 found", res.getString(R.string.rec_scan_summary, 3, 1))
        assertEquals("1 item", res.getQuantityString(R.plurals.items_count, 1, 1))
        assertEquals("5 items", res.getQuantityString(R.plurals.items_count, 5, 5))
        listOf(R.color.ms_background, R.color.ms_brand_blue, R.color.ms_native_ad_secondary, R.color.ms_native_ad_text)
            .forEach { assertNotEquals(0, res.getColor(it, null)) }
        val ids = mutableSetOf<Int>()
        // Walks the compiled layout XML and collects every android:id; tags without one return the
        // default 0 and are skipped.
        res.getLayout(R.layout.native_ad).use { p ->
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType == XmlPullParser.START_TAG) {
                    p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0).let { if (it != 0) ids += it }
                }
            }
        }
        // An exact set, so a missing or extra id fails and code binding these five views by id
        // stays in step with the layout.
        assertEquals(setOf(R.id.ad_headline, R.id.ad_body, R.id.ad_icon, R.id.ad_cta, R.id.ad_media), ids)
    }
}
