/*
 * Renders the app's design-system components inside RaldaRelTheme and drives them through the
 * Compose test rule. The first test builds one screen holding many of the components and switches
 * the theme mode through a state variable. After each switch it compares the resolved palette,
 * then clicks the controls and asserts the exact sequence of callbacks. The second test checks
 * that LocalReducedMotion turns true when either the reduceMotion flag or a zero system animator
 * duration scale asks for it.
 */
package com.raldarel.app.core.designsystem

import android.app.Application
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DesignSystemTest {
    @get:Rule val rule = createComposeRule()

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun screenOfComponentsWorksInLightAndDark() {
        // mode and dialog are snapshot state, so writing them from the test recomposes the
        // content.
        var mode by mutableStateOf(ThemeMode.LIGHT)
        var dialog by mutableStateOf(false)
        var colors: MsColors? = null
        var background = Color.Unspecified
        val clicks = mutableListOf<String>()
        rule.setContent {
            RaldaRelTheme(mode) {
                // Captured during composition so the test can read the colours the theme resolved.
                colors = Ms.colors
                background = MaterialTheme.colorScheme.background
                MsScreen("Screen title", onBack = { clicks += "back" }) { pad ->
                    Column(Modifier.padding(pad)) {
                        InfoBanner("Banner text", kind = BannerKind.WARNING, actionLabel = "Fix", onAction = { clicks += "fix" })
                        GroupedSection("Group", rows = listOf({ MsRow("Row title", "Row subtitle", Icons.Outlined.Lock, onClick = { clicks += "row" }) }))
                        MsPrimaryButton("Primary", onClick = { clicks += "primary" })
                        // loading = true leaves this button disabled, as checked later, so its
                        // callback never adds to clicks.
                        MsPrimaryButton("Saving", onClick = { clicks += "saving" }, loading = true)
                        MsSecondaryButton("Secondary", onClick = { dialog = true })
                        EmptyState("Nothing here", "Empty body")
                    }
                }
                if (dialog) {
                    ConfirmDialog("Delete it?", "Dialog body", "Delete", onConfirm = { clicks += "confirm"; dialog = false }, onDismiss = { dialog = false }, destructive = true)
                }
            }
        }
        for (dark in listOf(false, true)) {
            mode = if (dark) ThemeMode.DARK else ThemeMode.LIGHT
            // waitForIdle lets recomposition apply the new mode before the captured values are
            // read.
            rule.waitForIdle()
            assertEquals(dark, colors!!.isDark)
            assertEquals(if (dark) DarkMsColors.background else LightMsColors.background, background)
            listOf("Screen title", "Banner text", "Group", "Row subtitle", "Nothing here", "Empty body")
                .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        }
        rule.onNodeWithText("Row title").performClick()
        rule.onNodeWithText("Primary").performClick()
        rule.onNodeWithText("Saving").assertIsNotEnabled()
        rule.onNodeWithText("Fix").performClick()
        // The back control is found by its content description.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Secondary").performClick()
        rule.onNodeWithText("Dialog body").assertIsDisplayed()
        // Confirming runs onConfirm, which records the click and also closes the dialog.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Dialog body").assertDoesNotExist()
        rule.onNodeWithText("Secondary").performClick()
        // Cancel runs onDismiss, which closes the dialog without adding to clicks.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Dialog body").assertDoesNotExist()
        // Saving is disabled, and Secondary and Cancel record nothing, so five entries remain in
        // click order.
        assertEquals(listOf("row", "primary", "fix", "back", "confirm"), clicks)
    }

    @Test
    fun reducedMotionFollowsTheSettingAndTheSystemAnimatorScale() {
        val resolver = ApplicationProvider.getApplicationContext<Application>().contentResolver
        // With the scale at 1, only the setting decides the first two checks.
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        var setting by mutableStateOf(false)
        var reduced: Boolean? = null
        rule.setContent { RaldaRelTheme(ThemeMode.SYSTEM, reduceMotion = setting) { reduced = LocalReducedMotion.current } }
        assertFalse(reduced!!)
        setting = true
        rule.waitForIdle()
        assertTrue(reduced!!)
        // At scale 0 the result stays true even after the setting is turned off.
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        setting = false
        rule.waitForIdle()
        assertTrue(reduced!!)
    }
}
