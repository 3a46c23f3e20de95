package com.raldarel.app.feature.downloads.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.common.UrlValidator
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.IconBadge
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsTextField
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.feature.downloads.data.Analysis

// The analysis card composable lays out a detected download: its file name, metadata rows,
// insecure or page warnings, the Wi-Fi only switch, the advanced SHA-256 field and the download button.
// Helpers used here and declared elsewhere in this file:
//   private fun nameValue(state: MutableState<String>): String
//   private fun setNameValue(state: MutableState<String>, s: String)
//   private fun wifiValue(state: MutableState<Boolean>): Boolean
//   private fun setWifiValue(state: MutableState<Boolean>, value: Boolean)
//   private fun advancedValue(state: MutableState<Boolean>): Boolean
//   private fun setAdvancedValue(state: MutableState<Boolean>, value: Boolean)
//   private fun shaValue(state: MutableState<String>): String
//   private fun setShaValue(state: MutableState<String>, s: String)
//   private fun downloadRequested(
//       onDownload: (String, Boolean, String) -> Unit,
//       a: Analysis,
//       nameState: MutableState<String>,
//       wifiState: MutableState<Boolean>,
//       shaState: MutableState<String>)
//   private fun mimeIcon(mimeType: String?): ImageVector
@Composable

private fun AnalysisCard(a: Analysis, defaultWifi: Boolean, onDownload: (name: String, wifiOnly: Boolean, expectedSha: String) -> Unit) {
    // Keyed on the analysis, so a new result resets the editable name and the Wi-Fi choice to its
    // file name and the default.
    val nameState = remember(a) { mutableStateOf(a.fileName) }
    val wifiState = remember(a) { mutableStateOf(defaultWifi) }
    // These two are not keyed on the analysis, so the advanced toggle and the typed hash stay as
    // they are when a different result arrives.
    val advancedState = remember { mutableStateOf(false) }
    val shaState = remember { mutableStateOf("") }
    Column(Modifier.padding(top = Spacing.m)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(mimeIcon(a.mimeType), Ms.colors.lavender)
            Spacer(Modifier.width(12.dp))
            // The header shows the detected name, not the edited one. Weight lets it fill the
            // width left by the icon, cut after two lines.
            Text(a.fileName, style = Ms.type.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        KeyValueRow(stringResource(R.string.dl_source), UrlValidator.originLabel(a.finalUrl))
        KeyValueRow(stringResource(R.string.meta_type), a.mimeType ?: stringResource(R.string.unknown))
        KeyValueRow(
            stringResource(R.string.meta_size),
            if (a.sizeBytes > 0) Formatters.bytes(a.sizeBytes) else stringResource(R.string.dl_size_unknown)
        )
        KeyValueRow(
            stringResource(R.string.dl_resume),
            stringResource(if (a.supportsResume) R.string.dl_resume_yes else R.string.dl_resume_no)
        )
        // The insecure warning is shown for every kind, including alongside the page or playlist
        // warning.
        if (a.insecure) InfoBanner(stringResource(R.string.dl_insecure_warning), modifier = Modifier.padding(vertical = 6.dp), kind = BannerKind.WARNING)
        // Web pages and stream playlists show only a warning, with no name, Wi-Fi, hash or
        // download controls.
        when (a.kind) {
            Analysis.Kind.WEB_PAGE ->
                InfoBanner(stringResource(R.string.dl_web_page), modifier = Modifier.padding(vertical = 6.dp), kind = BannerKind.WARNING)
            Analysis.Kind.STREAM_PLAYLIST ->
                InfoBanner(stringResource(R.string.dl_stream_playlist), modifier = Modifier.padding(vertical = 6.dp), kind = BannerKind.WARNING)
            else -> {
                MsTextField(
                    value = nameValue(nameState),
                    onValueChange = remember(nameState) { { v: String -> setNameValue(nameState, v.take(200)) } },
                    label = stringResource(R.string.dl_file_name),
                    modifier = Modifier.padding(top = 8.dp),
                )
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.dl_wifi_only), style = Ms.type.bodyLarge, modifier = Modifier.weight(1f))
                    Switch(
                        checked = wifiValue(wifiState),
                        onCheckedChange = remember(wifiState) { { v: Boolean -> setWifiValue(wifiState, v) } },
                    )
                }
                TextButton(onClick = remember { { setAdvancedValue(advancedState, !advancedValue(advancedState)) } }) {
                    Text(stringResource(R.string.dl_advanced))
                }
                if (advancedValue(advancedState)) {
                    MsTextField(
                        value = shaValue(shaState),
                        onValueChange = remember { { v: String -> setShaValue(shaState, v.trim().take(64)) } },
                        label = stringResource(R.string.dl_sha256),
                        placeholder = stringResource(R.string.dl_sha256_hint),
                    )
                }
                Spacer(Modifier.height(8.dp))
                MsPrimaryButton(
                    text = stringResource(R.string.dl_download),
                    onClick = remember(onDownload, nameState, a, wifiState) {
                        { downloadRequested(onDownload, a, nameState, wifiState, shaState) }
                    },
                    icon = Icons.Filled.CloudDownload,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
