/*
 * Two Compose screens: a detail view for one download, and the download settings. The detail view
 * collects the download record by id and shows a titled empty screen until the first record
 * arrives. It then shows a metadata card, warning and error banners, and an action group picked
 * from the status and the MIME prefix. Each action launches a suspend helper in the composition's
 * coroutine scope. Rename and delete only raise local flags, and the dialogs drawn after the
 * scaffold read those flags. The settings screen collects AppSettings and writes every change
 * through helpers, except that turning on cleartext HTTP asks for confirmation first.
 */
package com.raldarel.app.feature.downloads.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.common.UrlValidator
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.ConfirmDialog
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.ui.errorText
import com.raldarel.app.core.ui.openWith
import com.raldarel.app.core.ui.rememberIntentSenderLauncher
import com.raldarel.app.core.ui.shareUris
import com.raldarel.app.feature.vault.ui.NameDialog
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.launch

/**
 * Detail / management screen for one download: progress, metadata, source
 * (with a warning if insecure), and the actions valid for its status.
 */
@Composable
fun DownloadDetailsScreen(id: String, back: () -> Unit, go: (String) -> Unit) {
    // The app container from the composition local; every data operation on this screen goes
    // through it or through helpers that take it.
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value is null, so the first frame and any frame before the flow emits take the
    // early-return branch below.
    val d by c.downloads.observe(id).collectAsState(initial = null)

    // Visibility flags for the rename and delete dialogs; they are remembered, so they survive
    // recomposition but not leaving the screen.
    var rename by remember { mutableStateOf(false) }
    var delete by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // Consent launcher handed to the rename helper; its result callback is empty, so nothing here
    // reacts to acceptance or refusal.
    val writeConsent = rememberIntentSenderLauncher { }
    // Launcher for delete consent: only an accepted result removes the entry and navigates back,
    // and a refusal leaves everything unchanged.
    val deleteConsent = rememberIntentSenderLauncher { accepted ->
        if (accepted) scope.launch { removeDownloadAndGoBack(c, id, back) }
    }

    // Copied into a local val because a property delegated with `by` cannot be smart-cast, while
    // `entry` can be treated as non-null after the check.
    val entry = d
    // Both launchers are created above this early return, so they are remembered in the same order
    // whether or not the record has loaded.
    if (entry == null) {
        MsScreen(stringResource(R.string.dl_details), back, content = {})
        return
    }
    // A null destination disables the whole completed-actions group and the delete dialog, since
    // both require `uri`.
    val uri = entry.destinationUri?.let(Uri::parse)
    // With the generic fallback type, none of the video/image/audio prefix checks match, so a
    // completed file gets only open, share, rename and delete.
    val mime = entry.mimeType ?: "application/octet-stream"

    MsScreen(entry.fileName, back, snackbar) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
        ) {
            // Status + metadata card.
            MsCard(Modifier.fillMaxWidth()) {
                // statusLabel supplies both the text and its colour as a pair, so the colour
                // always matches the label.
                val (label, color) = statusLabel(entry)
                Text(label, style = Ms.type.titleMedium, color = color)
                // Progress is hidden once completed; otherwise the fraction is downloaded over
                // total, e.g. 25 of 100 bytes gives 0.25, and a total of 0 or less passes null.
                if (entry.status != DownloadStatus.COMPLETED) {
                    Spacer(Modifier.height(8.dp))
                    MsProgressBar(
                        if (entry.totalBytes > 0)
                            entry.downloadedBytes.toFloat() / entry.totalBytes else null,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Only the origin label derived from the URL is shown here, not the full address.
                KeyValueRow(stringResource(R.string.dl_source), UrlValidator.originLabel(entry.url))
                KeyValueRow(stringResource(R.string.meta_type), mime)
                KeyValueRow(
                    stringResource(R.string.meta_size),
                    if (entry.totalBytes > 0) Formatters.bytes(entry.totalBytes)
                    else stringResource(R.string.dl_size_unknown),
                )
                KeyValueRow(stringResource(R.string.dl_downloaded), Formatters.bytes(entry.downloadedBytes))
                // The speed row exists only while the status is RUNNING.
                if (entry.status == DownloadStatus.RUNNING) {
                    KeyValueRow(stringResource(R.string.dl_speed), progressText(entry))
                }
                // Reports whether the download can resume, read from the record's supportsResume
                // flag.
                KeyValueRow(
                    stringResource(R.string.dl_resume),
                    stringResource(
                        if (entry.supportsResume) R.string.dl_resume_yes else R.string.dl_resume_no,
                    ),
                )
                KeyValueRow(
                    stringResource(R.string.dl_destination),
                    stringResource(R.string.dl_destination_value),
                )
                KeyValueRow(stringResource(R.string.dl_started), Formatters.dateTime(entry.createdAt))
                entry.completedAt?.let {
                    KeyValueRow(stringResource(R.string.dl_finished), Formatters.dateTime(it))
                }
                // Shown only when an expected hash was recorded; "ok" versus "pending" is chosen
                // from the status alone, and no hash is computed on this screen.
                if (entry.expectedSha256 != null) {
                    KeyValueRow(
                        "SHA-256",
                        stringResource(
                            if (entry.status == DownloadStatus.COMPLETED) R.string.dl_checksum_ok
                            else R.string.dl_checksum_pending,
                        ),
                    )
                }
            }

            // Warning banner for downloads flagged insecure, shown whatever the status.
            if (entry.insecure) {
                InfoBanner(
                    stringResource(R.string.dl_insecure_warning),
                    kind = BannerKind.WARNING,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // The error banner needs both a FAILED status and an error code; any detail is
            // appended, giving "<error text> (<detail>)".
            if (entry.errorCode != null && entry.status == DownloadStatus.FAILED) {
                InfoBanner(
                    errorText(entry.errorCode) + (entry.errorDetail?.let { " ($it)" } ?: ""),
                    kind = BannerKind.ERROR,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // Prefix checks on the resolved MIME type; at most one of the three can be true for a
            // given string.
            val isVideo = mime.startsWith("video/")
            val isImage = mime.startsWith("image/")
            val isAudio = mime.startsWith("audio/")

            // Completed files with a known destination get file actions; every other case falls to
            // the transfer-control branch.
            if (entry.status == DownloadStatus.COMPLETED && uri != null) {
                GroupedSection(stringResource(R.string.dl_actions), rows = buildList<@Composable () -> Unit> {
                    // Video and image open in the in-app viewer; audio and other types go to an
                    // external app, and a false result from openWith shows a snackbar. Audio is
                    // labelled Play but still takes the external path.
                    add {
                        MsRow(
                            if (isVideo || isAudio) stringResource(R.string.action_play)
                            else stringResource(R.string.action_open),
                            icon = if (isVideo || isAudio) Icons.Filled.PlayArrow else Icons.Filled.OpenInNew,
                            onClick = {
                                if (isVideo || isImage) go(Routes.mediaViewer(uri, mime))
                                else if (!openWith(ctx, uri, mime)) {
                                    scope.launch { showNoAppSnackbar(snackbar, ctx) }
                                }
                            },
                        )
                    }
                    // Shares the single file URI with its MIME type, using the localized action
                    // name as the chooser title.
                    add {
                        MsRow(
                            stringResource(R.string.action_share),
                            icon = Icons.Filled.Share,
                            onClick = {
                                shareUris(ctx, listOf(uri), mime, ctx.getString(R.string.action_share))
                            },
                        )
                    }
                    // Only raises the flag; the NameDialog at the bottom of the function does the
                    // work.
                    add {
                        MsRow(
                            stringResource(R.string.action_rename),
                            icon = Icons.Filled.DriveFileRenameOutline,
                            onClick = { rename = true },
                        )
                    }
                    // Video-only editing tools, each navigating to the tool route with its tool id
                    // and the file URI.
                    if (isVideo) {
                        add {
                            MsRow(
                                stringResource(R.string.action_compress),
                                icon = Icons.Filled.Compress,
                                tint = Ms.colors.success,
                                onClick = { go(Routes.tool("video_compress", uri)) },
                            )
                        }
                        add {
                            MsRow(
                                stringResource(R.string.action_convert),
                                icon = Icons.Filled.SwapHoriz,
                                tint = Ms.colors.success,
                                onClick = { go(Routes.tool("video_convert", uri)) },
                            )
                        }
                        add {
                            MsRow(
                                stringResource(R.string.action_trim),
                                icon = Icons.Filled.ContentCut,
                                tint = Ms.colors.success,
                                onClick = { go(Routes.tool("video_trim", uri)) },
                            )
                        }
                        add {
                            MsRow(
                                stringResource(R.string.tool_audio_extract),
                                icon = Icons.Filled.AudioFile,
                                tint = Ms.colors.success,
                                onClick = { go(Routes.tool("audio_extract", uri)) },
                            )
                        }
                    }
                    // Images get only the compress tool.
                    if (isImage) {
                        add {
                            MsRow(
                                stringResource(R.string.action_compress),
                                icon = Icons.Filled.Compress,
                                tint = Ms.colors.success,
                                onClick = { go(Routes.tool("photo_compress", uri)) },
                            )
                        }
                    }
                    // Move to vault is offered for images and video only, not audio.
                    if (isImage || isVideo) {
                        add {
                            MsRow(
                                stringResource(R.string.action_move_to_vault),
                                icon = Icons.Filled.Lock,
                                tint = Ms.colors.security,
                                onClick = {
                                    // Hand the file to the vault through its inbox, then open the vault.
                                    c.vaultInbox.value = listOf(uri)
                                    go("vault")
                                },
                            )
                        }
                    }
                    // Library tab: video picks "videos", audio picks "audio", and the remaining
                    // case here, image, picks "photos".
                    if (isImage || isVideo || isAudio) {
                        add {
                            MsRow(
                                stringResource(R.string.action_show_in_library),
                                icon = Icons.Filled.PhotoLibrary,
                                onClick = {
                                    go(Routes.library(if (isVideo) "videos" else if (isAudio) "audio" else "photos"))
                                },
                            )
                        }
                    }
                    // Delete only opens the confirmation dialog; nothing is removed on this tap.
                    add {
                        MsRow(
                            stringResource(R.string.action_delete),
                            icon = Icons.Filled.Delete,
                            destructive = true,
                            onClick = { delete = true },
                        )
                    }
                })
            } else {
                // Primary control: PAUSED shows resume, FAILED or CANCELLED shows retry, and any
                // other status shows pause.
                GroupedSection(stringResource(R.string.dl_actions), rows = buildList<@Composable () -> Unit> {
                    if (entry.status == DownloadStatus.PAUSED) {
                        add {
                            MsRow(stringResource(R.string.action_resume), icon = Icons.Filled.PlayArrow, onClick = {
                                scope.launch { resumeDownload(c, id) }
                            })
                        }
                    } else if (entry.status != DownloadStatus.FAILED &&
                        entry.status != DownloadStatus.CANCELLED
                    ) {
                        add {
                            MsRow(stringResource(R.string.action_pause), icon = Icons.Filled.Pause, onClick = {
                                scope.launch { pauseDownload(c, id) }
                            })
                        }
                    } else {
                        add {
                            MsRow(stringResource(R.string.action_retry), icon = Icons.Filled.Refresh, onClick = {
                                scope.launch { retryDownload(c, id) }
                            })
                        }
                    }
                    // Cancel is hidden once the download has already ended as cancelled or failed.
                    if (entry.status != DownloadStatus.CANCELLED && entry.status != DownloadStatus.FAILED) {
                        add {
                            MsRow(
                                stringResource(R.string.action_cancel),
                                icon = Icons.Filled.Cancel,
                                destructive = true,
                                onClick = { scope.launch { cancelDownload(c, id) } },
                            )
                        }
                    }
                })
            }

            // Remove the download entry.
            GroupedSection(rows = listOf {
                // Always shown, whatever the status, and it launches the removal at once with no
                // confirmation dialog.
                MsRow(
                    stringResource(R.string.dl_remove_entry),
                    subtitle = stringResource(R.string.dl_remove_entry_sub),
                    icon = Icons.Filled.RemoveCircleOutline,
                    onClick = { scope.launch { removeDownloadAndGoBack(c, id, back) } },
                )
            })
            // Bottom padding so the last section can scroll clear of the screen edge.
            Spacer(Modifier.height(Spacing.xl))
        }
    }

    // The dialog is seeded with the current file name; confirming clears the flag before
    // launching, so it closes without waiting for the rename to finish.
    if (rename) {
        NameDialog(
            stringResource(R.string.action_rename),
            entry.fileName,
            { rename = false },
            { n ->
                rename = false
                // `uri` may still be null here, because the rename dialog is not gated on a
                // destination the way the delete dialog is.
                scope.launch { renameDownload(uri, c, n, id, writeConsent) }
            },
        )
    }
    // Requires a destination; both buttons clear the flag, and the delete helper gets the consent
    // launcher whose acceptance triggers the removal above.
    if (delete && uri != null) {
        ConfirmDialog(
            stringResource(R.string.dl_delete_title),
            stringResource(R.string.dl_delete_body),
            stringResource(R.string.action_delete),
            { delete = false; scope.launch { deleteDownloadItem(c, id, uri, ctx, back, deleteConsent) } },
            { delete = false },
            destructive = true,
        )
    }
}

/** Per-section download settings. */
@Composable
fun DownloadSettingsScreen(back: () -> Unit) {
    // Same container source as the detail screen; every setting write goes through helpers that
    // take it.
    val c = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Defaults from AppSettings() are shown until the settings flow first emits, so controls can
    // briefly show defaults.
    val s by c.settings.settings.collectAsState(initial = AppSettings())
    // Controls the cleartext confirmation dialog; the setting itself is not changed while it is
    // open.
    var confirmHttp by remember { mutableStateOf(false) }

    MsScreen(stringResource(R.string.dl_settings), back) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
        ) {
            GroupedSection(stringResource(R.string.dl_settings_transfers), rows = listOf({
                Column(Modifier.padding(16.dp)) {
                    Text(
                        stringResource(R.string.dl_concurrency, s.downloadConcurrency),
                        style = Ms.type.bodyLarge,
                    )
                    // With valueRange 1..6 and steps = 4, there are four intermediate stops plus
                    // the two ends, giving six positions: 1, 2, 3, 4, 5, 6. Each change while
                    // dragging launches its own write.
                    Slider(
                        value = s.downloadConcurrency.toFloat(),
                        onValueChange = { scope.launch { applyConcurrency(c, it) } },
                        valueRange = 1f..6f, steps = 4,
                    )
                }
            }, {
                // The switch reflects the stored value and only changes once the write is seen in
                // the collected settings.
                MsRow(
                    stringResource(R.string.dl_wifi_only_default),
                    subtitle = stringResource(R.string.dl_wifi_only_sub),
                    trailing = {
                        Switch(
                            checked = s.wifiOnly,
                            onCheckedChange = { scope.launch { applyWifiOnly(c, it) } },
                        )
                    },
                )
            }, {
                // Download notifications toggle, written the same way as the Wi-Fi toggle.
                MsRow(
                    stringResource(R.string.dl_notifications),
                    trailing = {
                        Switch(
                            checked = s.downloadNotifications,
                            onCheckedChange = { scope.launch { applyDownloadNotifications(c, it) } },
                        )
                    },
                )
            }))

            GroupedSection(
                stringResource(R.string.dl_settings_security),
                footer = stringResource(R.string.dl_http_footer),
                rows = listOf {
                    // Turning on only opens the confirmation dialog, so the switch stays off until
                    // the setting really changes; turning off writes at once.
                    MsRow(
                        stringResource(R.string.dl_allow_http),
                        trailing = {
                            Switch(
                                checked = s.allowCleartext,
                                onCheckedChange = {
                                    if (it) confirmHttp = true
                                    else scope.launch { disableCleartext(c) }
                                },
                            )
                        },
                    )
                },
            )

            GroupedSection(
                stringResource(R.string.dl_destination),
                footer = stringResource(R.string.dl_destination_footer),
                rows = listOf {
                    // Static destination text, the same string the detail screen shows.
                    KeyValueRow(
                        stringResource(R.string.dl_destination),
                        stringResource(R.string.dl_destination_value),
                        modifier = Modifier.padding(16.dp),
                    )
                },
            )

            GroupedSection(rows = listOf {
                // Clears finished downloads straight away, with no confirmation step, although the
                // row is styled as destructive.
                MsRow(
                    stringResource(R.string.dl_clear_history),
                    destructive = true,
                    onClick = { scope.launch { clearFinishedDownloads(c) } },
                )
            })
        }
    }

    // Confirming closes the dialog and then enables cleartext; dismissing only closes it, so the
    // stored setting stays false.
    if (confirmHttp) {
        ConfirmDialog(
            stringResource(R.string.dl_allow_http),
            stringResource(R.string.dl_http_warning),
            stringResource(R.string.action_allow),
            {
                confirmHttp = false
                scope.launch { allowCleartext(c) }
            },
            { confirmHttp = false },
        )
    }
}
