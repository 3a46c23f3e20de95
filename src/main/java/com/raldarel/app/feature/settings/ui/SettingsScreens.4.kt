package com.raldarel.app.feature.settings.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.SdStorage
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.ui.findActivity
import com.raldarel.app.navigation.Routes

/**
 * The tap does nothing unless the context resolves to an Activity, because showPrivacyOptions is
 * given the Activity rather than the plain Context.
 */
@Composable
private fun adPrivacyRow(t: Color, ctx: Context, c: AppContainer) {
    MsRow(
        stringResource(R.string.settings_ad_privacy),
        icon = Icons.Outlined.PrivacyTip,
        tint = t,
        onClick = { ctx.findActivity()?.let { c.ads.showPrivacyOptions(it) } },
    )
}

/**
 * Rows take go as a callback rather than a controller, so the caller decides how each route is
 * navigated.
 */
@Composable
private fun privacyPolicyRow(t: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_privacy_policy),
        icon = Icons.Outlined.Description,
        tint = t,
        onClick = { go(Routes.settings("privacy_policy")) },
    )
}

/**
 * The route is a literal rather than a Routes helper, so renaming that destination means changing
 * this string too.
 */
@Composable
private fun analyticsRow(t: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.lib_analytics),
        icon = Icons.Outlined.SdStorage,
        tint = t,
        onClick = { go("library/analytics") },
    )
}

@Composable
private fun cacheRow(t: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.lib_cache),
        icon = Icons.Outlined.DeleteSweep,
        tint = t,
        onClick = { go(Routes.settings("storage")) },
    )
}

@Composable
private fun mediaManagementRow(t: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings2_media_management),
        icon = Icons.Outlined.PhotoLibrary,
        tint = t,
        onClick = { go(Routes.library()) },
    )
}

@Composable
private fun permissionsRow(t: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_permissions),
        icon = Icons.Outlined.Tune,
        tint = t,
        onClick = { go(Routes.settings("permissions")) },
    )
}

/**
 * The row only sets the flag to true and never clears it. Whoever shows the sheet must reset it to
 * false, or a later tap has no effect.
 */
@Composable
private fun updateCheckRow(t: Color, updateSheet: MutableState<Boolean>) {
    MsRow(
        stringResource(R.string.update_check),
        icon = Icons.Outlined.SystemUpdate,
        tint = t,
        onClick = { updateSheet.value = true },
    )
}

/**
 * Same contract as updateCheckRow: the tap only raises the flag, and its reader resets it.
 */
@Composable
private fun whatsNewRow(t: Color, whatsNew: MutableState<Boolean>) {
    MsRow(
        stringResource(R.string.update_whats_new),
        icon = Icons.Outlined.NewReleases,
        tint = t,
        onClick = { whatsNew.value = true },
    )
}

@Composable
private fun aboutRow(t: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_about),
        icon = Icons.Outlined.Info,
        tint = t,
        onClick = { go(Routes.settings("about")) },
    )
}

@Composable
private fun helpRow(t: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_help),
        icon = Icons.Outlined.HelpOutline,
        tint = t,
        onClick = { go(Routes.settings("help")) },
    )
}

/**
 * Also a literal route, kept in step with the history destination by hand.
 */
@Composable
private fun historyRow(t: Color, go: (String) -> Unit) {
    MsRow(
        stringResource(R.string.settings_history),
        icon = Icons.Outlined.History,
        tint = t,
        onClick = { go("history") },
    )
}
