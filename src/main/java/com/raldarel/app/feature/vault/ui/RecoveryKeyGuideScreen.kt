/*
 * Shows a read-only guide to the vault: a warning banner followed by a fixed list of titled topics
 * in one scrolling column.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing

/** How the vault keeps files and what loses them. */
@Composable
fun RecoveryKeyGuideScreen(back: () -> Unit) {
    // Each pair is a title string and its body string, and the list order is the order on screen;
    // adding a topic only needs another pair here.
    val topics = listOf(
        R.string.guide_encryption_t to R.string.guide_encryption_b,
        R.string.guide_keys_t to R.string.guide_keys_b,
        R.string.guide_backup_t to R.string.guide_backup_b,
        R.string.guide_forgot_t to R.string.guide_forgot_b,
        R.string.guide_new_device_t to R.string.guide_new_device_b,
        R.string.guide_uninstall_t to R.string.guide_uninstall_b,
        R.string.guide_limits_t to R.string.guide_limits_b,
    )
    MsScreen(stringResource(R.string.vault_how_it_works), onBack = back) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(Spacing.gutter)) {
            // The warning sits above every topic, so it is the first thing read on the page.
            InfoBanner(stringResource(R.string.guide_warning), kind = BannerKind.WARNING)
            // Each pair is split into title and body for one row, and both are looked up as
            // resources on every composition.
            topics.forEach { (t, b) -> MsRow(stringResource(t), stringResource(b)) }
        }
    }
}
