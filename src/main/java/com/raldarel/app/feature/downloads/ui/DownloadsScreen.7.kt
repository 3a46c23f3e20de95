package com.raldarel.app.feature.downloads.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.FileNames
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsFact
import com.raldarel.app.core.designsystem.MsFooter
import com.raldarel.app.core.designsystem.MsGap
import com.raldarel.app.core.designsystem.MsGhostButton
import com.raldarel.app.core.designsystem.MsMiniButton
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsSectionLabel
import com.raldarel.app.core.designsystem.MsSwitchRow
import com.raldarel.app.core.designsystem.MsTextField
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.feature.downloads.data.Analysis
import kotlin.Pair
import kotlinx.coroutines.launch

@Composable
private fun AnalysisCard(
    a: Analysis,
    onCancel: () -> Unit,
    onDownload: (fileName: String, wifiOnly: Boolean, expectedSha256: String?) -> Unit,
) {
    // Keyed on the URL, so a new analysis resets every field, while the same URL keeps edits
    // across recreation.
    var name by rememberSaveable(a.url) { mutableStateOf(a.fileName) }
    var wifi by rememberSaveable(a.url) { mutableStateOf(false) }
    var advanced by rememberSaveable(a.url) { mutableStateOf(false) }
    // Prefilled from the analysis when it carries a hash; empty otherwise.
    var sha by rememberSaveable(a.url) { mutableStateOf(a.sha256 ?: "") }

    MsCard {
        MsSectionLabel(s(R.string.dl_found))
        MsGap()
        MsFact(s(R.string.label_format), a.contentType)
        // The size fact appears only when the analysis reports a size.
        a.sizeBytes?.let { MsFact(s(R.string.dl_filesize), fileSize(it)) }
        MsGap(Spacing.s)
        MsTextField(
            value = name,
            onValueChange = { name = it },
            label = s(R.string.dl_filename),
            leadingIcon = Icons.Outlined.Description,
        )
        MsGap(Spacing.s)
        MsSwitchRow(
            label = s(R.string.dl_wifi_only),
            detail = s(R.string.dl_wifi_only_hint),
            checked = wifi,
            onCheckedChange = { wifi = it },
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = Spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MsGhostButton(
                text = if (advanced) s(R.string.dl_advanced_hide) else s(R.string.dl_advanced_show),
                onClick = { advanced = !advanced },
                modifier = Modifier.weight(1f),
            )
            MsFooter(title = s(R.string.dl_advanced_title), body = s(R.string.dl_advanced_body))
        }
        // Hiding the advanced section does not clear the hash, so a value typed or prefilled here
        // is still sent on save.
        AnimatedVisibility(advanced) {
            Column {
                MsGap(Spacing.xs)
                MsTextField(
                    value = sha,
                    onValueChange = { sha = it },
                    label = s(R.string.dl_sha256_label),
                    singleLine = false,
                    leadingIcon = Icons.Outlined.Lock,
                )
            }
        }

        MsGap(Spacing.m)
        // A blank or whitespace-only hash is sent as null, meaning no expected checksum; the typed
        // name goes through FileNames.sanitize together with the analysed name.
        MsPrimaryButton(
            text = s(R.string.dl_save),
            onClick = {
                onDownload(
                    FileNames.sanitize(name, a.fileName),
                    wifi,
                    sha.takeIf { it.isNotBlank() },
                )
            },
            icon = Icons.Outlined.Download,
        )
        MsGap(Spacing.xs)
        MsGhostButton(text = s(R.string.cancel), onClick = onCancel, danger = true)
    }
}

/**
 * Returns the label text with its color. Every status maps to one, so a new status needs a branch
 * here.
 */
@Composable
fun statusLabel(e: DownloadEntity): Pair<String, Color> = when (e.status) {
    DownloadStatus.QUEUED -> stringResource(R.string.dl_status_queued) to Ms.colors.textSecondary
    DownloadStatus.RUNNING -> stringResource(R.string.dl_status_running) to Ms.colors.accent
    DownloadStatus.PAUSED -> stringResource(R.string.dl_status_paused) to Ms.colors.warning
    // The wifi-only flag picks the waiting text, so the user sees whether any network or only
    // Wi-Fi is awaited.
    DownloadStatus.WAITING_NETWORK -> stringResource(
        if (e.wifiOnly) R.string.dl_status_wait_wifi else R.string.dl_status_wait_network,
    ) to Ms.colors.warning
    DownloadStatus.COMPLETED -> stringResource(R.string.dl_status_done) to Ms.colors.success
    DownloadStatus.FAILED -> stringResource(R.string.status_failed) to Ms.colors.error
    DownloadStatus.CANCELLED -> stringResource(R.string.dl_status_cancelled) to Ms.colors.textSecondary
}

@Composable
private fun DownloadRow(e: DownloadEntity, onOpen: () -> Unit) {
    val c = LocalAppContainer.current
    // Launched calls belong to this row's composition and are cancelled if the row leaves it.
    val scope = rememberCoroutineScope()
    MsCard(
        Modifier.fillMaxWidth(),
        18.dp,
        onOpen,
        contentPadding = PaddingValues(12.dp),
    ) {
        // COMPLETED and CANCELLED get no action button. WAITING_NETWORK can be paused like an
        // active download.
        when (e.status) {
            DownloadStatus.QUEUED,
            DownloadStatus.RUNNING,
            DownloadStatus.WAITING_NETWORK,
            -> MsMiniButton(s(R.string.dl_pause)) { scope.launch { c.downloads.pause(e.id) } }

            DownloadStatus.PAUSED -> MsMiniButton(s(R.string.dl_resume)) {
                scope.launch { c.downloads.resume(e.id) }
            }

            // Retry reuses resume; there is no separate restart call here.
            DownloadStatus.FAILED -> MsMiniButton(s(R.string.dl_retry)) {
                scope.launch { c.downloads.resume(e.id) }
            }

            else -> Unit
        }
    }
}
