package com.raldarel.app.feature.recovery.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryScanEntity
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.LargeTitle
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.SectionHeader
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.feature.recovery.data.CopyRestoreState
import com.raldarel.app.feature.recovery.data.ScanState
import com.raldarel.app.navigation.tabBarClearance

/** The recover tab's list: the header item, then the sources and the recent scans. */
@Composable
internal fun recoverScreenContent(
    scanState: ScanState,
    copyState: CopyRestoreState,
    go: (String) -> Unit,
    scans: List<RecoveryScanEntity>,
    pad: PaddingValues,
) {
    val scanHolder = rememberUpdatedState(scanState)
    val copyHolder = rememberUpdatedState(copyState)
    LazyColumn(
        Modifier.padding(pad).fillMaxSize(),
        contentPadding = PaddingValues(start = Spacing.gutter, end = Spacing.gutter, bottom = tabBarClearance),
    ) {
        item { RecoverHeaderItem(go, scanHolder, copyHolder) }
        recoverSourceItems(go, scans)
    }
}

// Header item of the recover screen's list: title, background-work and report banners,
// the scan button, the disclaimer text and the sources header.
@Composable
internal fun LazyItemScope.RecoverHeaderItem(
    go: (String) -> Unit,
    scanStateHolder: State<ScanState>,
    copyStateHolder: State<CopyRestoreState>,
) {
    // The states are read here, inside this item, so a change to either one recomposes this item.
    val scanState by scanStateHolder
    val copyState by copyStateHolder

    LargeTitle(
        title = stringResource(R.string.home_card_recover),
        subtitle = stringResource(R.string.rec2_subtitle),
    )

    // While a scan or copy runs in the background, offer a shortcut back to the scan screen.
    if (scanState.running || copyState.running) {
        InfoBanner(
            message = stringResource(R.string.rec_background_active),
            kind = BannerKind.INFO,
            actionLabel = stringResource(R.string.rec_scan_title),
            onAction = { go("recover/scan") },
        )
    }
    // Shown whenever a report exists, even while work is still running, so both banners can appear
    // together. The restored and failed counts fill the string's two format arguments.
    copyState.report?.let { report ->
        InfoBanner(
            message = stringResource(R.string.rec_background_report, report.restored, report.failed),
            kind = BannerKind.INFO,
            actionLabel = stringResource(R.string.rec_history),
            onAction = { go("recover/history") },
        )
    }

    // Always shown, including while a scan runs in the background. It opens the same route as the
    // first banner's action.
    MsPrimaryButton(
        text = stringResource(R.string.rec2_scan),
        onClick = { go("recover/scan") },
        modifier = Modifier.fillMaxWidth(),
    )
    Text(
        text = stringResource(R.string.rec_honesty),
        modifier = Modifier.padding(top = Spacing.m),
        color = Ms.colors.textSecondary,
        style = Ms.type.bodySmall,
    )

    SectionHeader(stringResource(R.string.rec_sources))
}
