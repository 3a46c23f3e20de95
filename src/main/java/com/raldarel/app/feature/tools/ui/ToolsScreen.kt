/*
 * Builds the Tools tab as one scrolling list: a live panel of background tool jobs first, then a
 * directory of tool rows grouped into three colored sections, each row handing a route string to
 * the caller's go callback. JobsPanel reads the job list from the app container and draws one
 * JobCard per job, newest card first. JobCard turns a job's status into a label, a color and a set
 * of actions, calling the container's jobs manager to cancel or dismiss and its vaultInbox and ads
 * objects for the follow-up actions. ToolScreen maps a tool id string to its screen, and
 * MetadataToolScreen keeps a picked file URI in saveable state until it can show that file's
 * details.
 */
package com.raldarel.app.feature.tools.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.AudioFile
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Compress
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Gif
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PhotoSizeSelectLarge
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.SdStorage
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Transform
import androidx.compose.material.icons.outlined.ViewModule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.core.ads.AdPlacements
import com.raldarel.app.core.ads.NativeAdCard
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.LargeTitle
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.SectionHeader
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.ui.errorText
import com.raldarel.app.core.ui.findActivity
import com.raldarel.app.core.ui.shareUris
import com.raldarel.app.core.work.JobStatus
import com.raldarel.app.core.work.ToolJob
import com.raldarel.app.feature.library.ui.FileDetailsScreen
import com.raldarel.app.navigation.Routes
import com.raldarel.app.navigation.tabBarClearance

/** Tools tab: categorized tool directory + jobs. */
@Composable
fun ToolsScreen(go: (String) -> Unit) {
    // The title is empty, and the content padding `it` goes on the list; the bottom content
    // padding of tabBarClearance keeps the last rows from sitting under the tab bar.
    MsScreen("") {
        LazyColumn(
            Modifier.padding(it).fillMaxSize(),
            contentPadding = PaddingValues(start = Spacing.gutter, end = Spacing.gutter, bottom = tabBarClearance),
        ) {
            // The jobs panel is its own lazy item and emits nothing when there are no jobs, so the
            // directory then starts at the top.
            item { JobsPanel(go) }
            // The whole directory is one lazy item, so all three sections and the ad card are
            // composed together rather than row by row.
            item {
                LargeTitle(stringResource(R.string.tools_title))

                // Each section reads its color once and every row lambda in it captures that
                // value, so all rows in a section share one tint: accent here, then success and
                // warning below.
                val accent = Ms.colors.accent
                // The rows go in as a list of composable lambdas, and GroupedSection lays them
                // out. Every id passed to Routes.tool has to match a branch in ToolScreen, because
                // an unmatched id makes ToolScreen navigate straight back.
                GroupedSection(
                    stringResource(R.string.tools_video),
                    rows = listOf<@Composable () -> Unit>(
                        {
                            MsRow(
                                stringResource(R.string.tool_video_compress), stringResource(R.string.tool_video_compress_sub),
                                Icons.Outlined.Compress, accent,
                                { go(Routes.tool("video_compress")) },
                            )
                        },
                        {
                            MsRow(
                                stringResource(R.string.tool_video_convert), stringResource(R.string.tool_video_convert_sub),
                                Icons.Outlined.SwapHoriz, accent,
                                { go(Routes.tool("video_convert")) },
                            )
                        },
                        {
                            MsRow(
                                stringResource(R.string.tool_video_trim), stringResource(R.string.tool_video_trim_sub),
                                Icons.Outlined.ContentCut, accent,
                                { go(Routes.tool("video_trim")) },
                            )
                        },
                        {
                            MsRow(
                                stringResource(R.string.tool_audio_extract), stringResource(R.string.tool_audio_extract_sub),
                                Icons.Outlined.AudioFile, accent,
                                { go(Routes.tool("audio_extract")) },
                            )
                        },
                        {
                            MsRow(
                                stringResource(R.string.tool_gif), stringResource(R.string.tool_gif_sub),
                                Icons.Outlined.Gif, accent,
                                { go(Routes.tool("gif")) },
                            )
                        },
                    ),
                )
                val success = Ms.colors.success
                GroupedSection(
                    stringResource(R.string.tools_photos),
                    rows = listOf<@Composable () -> Unit>(
                        {
                            MsRow(
                                stringResource(R.string.tool_photo_compress), stringResource(R.string.tool_photo_compress_sub),
                                Icons.Outlined.PhotoSizeSelectLarge, success,
                                { go(Routes.tool("photo_compress")) },
                            )
                        },
                        {
                            MsRow(
                                stringResource(R.string.tool_photo_convert), stringResource(R.string.tool_photo_convert_sub),
                                Icons.Outlined.Transform, success,
                                { go(Routes.tool("photo_convert")) },
                            )
                        },
                        {
                            // This resize row opens the same photo_compress tool id as the
                            // compress row above, so both land on PhotoToolScreen with isConvert
                            // false.
                            MsRow(
                                stringResource(R.string.tools2_resize), stringResource(R.string.tools2_resize_sub),
                                Icons.Outlined.AspectRatio, success,
                                { go(Routes.tool("photo_compress")) },
                            )
                        },
                        {
                            // The duplicate finder gets its mode through Routes.duplicates:
                            // "exact" here and "similar" in the next row.
                            MsRow(
                                stringResource(R.string.tool_duplicates), stringResource(R.string.tool_duplicates_sub),
                                Icons.Outlined.ContentCopy, success,
                                { go(Routes.duplicates("exact")) },
                            )
                        },
                        {
                            MsRow(
                                stringResource(R.string.dup_similar), stringResource(R.string.tools2_similar_sub),
                                Icons.Outlined.ViewModule, success,
                                { go(Routes.duplicates("similar")) },
                            )
                        },
                    ),
                )
                val warning = Ms.colors.warning
                GroupedSection(
                    stringResource(R.string.tools2_storage),
                    rows = listOf<@Composable () -> Unit>(
                        {
                            // These two routes go to go as literal strings instead of through a
                            // Routes helper, so they must be kept in step with the route names by
                            // hand.
                            MsRow(
                                stringResource(R.string.lib_large_files), stringResource(R.string.tools2_large_sub),
                                Icons.Outlined.SdStorage, warning,
                                { go("library/large") },
                            )
                        },
                        {
                            MsRow(
                                stringResource(R.string.lib_analytics), stringResource(R.string.tools2_storage_analysis_sub),
                                Icons.Outlined.PieChart, warning,
                                { go("library/analytics") },
                            )
                        },
                        {
                            // Organize reuses the library screen, opened on its albums view.
                            MsRow(
                                stringResource(R.string.tools2_organize), stringResource(R.string.tools2_organize_sub),
                                Icons.Outlined.FolderOpen, warning,
                                { go(Routes.library("albums")) },
                            )
                        },
                        {
                            MsRow(
                                stringResource(R.string.tool_metadata), stringResource(R.string.tool_metadata_sub),
                                Icons.Outlined.Info, warning,
                                { go(Routes.tool("metadata")) },
                            )
                        },
                    ),
                )
                // The spacer separates the last section from the native ad card that closes the
                // directory.
                Spacer(Modifier.height(Spacing.m))
                NativeAdCard(AdPlacements.TOOLS_NATIVE)
            }
        }
    }
}

/** Live jobs panel: running progress, completed (open/share/vault), failures. */
@Composable
fun JobsPanel(go: (String) -> Unit) {
    // The app container from the composition local supplies the jobs manager, the ads object and
    // the vault inbox that this file uses.
    val c = LocalAppContainer.current
    // collectAsState recomposes the panel each time the jobs flow emits a new list, so progress
    // and status changes show up without any polling.
    val jobs by c.jobs.jobs.collectAsState()
    // The early return skips the section header as well, so an empty job list leaves no trace in
    // the layout.
    if (jobs.isEmpty()) return
    SectionHeader(stringResource(R.string.tools_jobs))
    // reversed() draws the list back to front: for jobs [A, B, C] the cards appear as C, B, A.
    jobs.reversed().forEach { j ->
        JobCard(j, go)
        // An 8dp gap follows every card, including the last one.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Renders one job as a card with its title, a status pill, an optional size change, progress, note
 * and error text, plus the actions that fit its status.
 */
@Composable
private fun JobCard(j: ToolJob, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    MsCard(Modifier.fillMaxWidth(), corner = 18.dp, contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(j.title, style = Ms.type.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The when covers every JobStatus value with no else branch, so a new status will
                // not compile until it gets a label and a color here.
                val (status, color) = when (j.status) {
                    JobStatus.QUEUED -> stringResource(R.string.dl_status_queued) to Ms.colors.textSecondary
                    JobStatus.RUNNING -> stringResource(R.string.tools_processing) to Ms.colors.accent
                    JobStatus.DONE -> stringResource(R.string.dl_status_done) to Ms.colors.success
                    JobStatus.FAILED -> stringResource(R.string.status_failed) to Ms.colors.error
                    JobStatus.CANCELLED -> stringResource(R.string.dl_status_cancelled) to Ms.colors.textSecondary
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(status, color)
                    // The size text appears only for finished jobs whose result has a positive
                    // byte count.
                    if (j.status == JobStatus.DONE && j.resultBytes > 0) {
                        Spacer(Modifier.width(8.dp))
                        // With a known input size, both sizes are formatted and passed to the
                        // tools_size_change string, for example 10 MB in and 4 MB out. With an
                        // input of zero or less, only the result size is shown.
                        val change = if (j.inputBytes > 0) {
                            stringResource(
                                R.string.tools_size_change,
                                Formatters.bytes(j.inputBytes), Formatters.bytes(j.resultBytes),
                            )
                        } else {
                            Formatters.bytes(j.resultBytes)
                        }
                        Text(change, style = Ms.type.bodySmall, color = Ms.colors.textSecondary)
                    }
                }
            }
            // Queued and running jobs get a cancel button, and every other status gets a check
            // button that dismisses the card.
            if (j.status == JobStatus.RUNNING || j.status == JobStatus.QUEUED) {
                IconButton(onClick = { c.jobs.cancel(j.id) }) {
                    Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.action_cancel))
                }
            } else {
                // Dismissing removes the job first. The ads layer hears about it only for DONE
                // jobs, and only when findActivity returns an activity; failed and cancelled jobs
                // are just dismissed.
                IconButton(onClick = {
                    c.jobs.dismiss(j.id)
                    // A finished job notifies the ads layer that a workflow was completed.
                    if (j.status == JobStatus.DONE) ctx.findActivity()?.let { c.ads.onWorkflowCompleted(it) }
                }) {
                    Icon(Icons.Outlined.Check, contentDescription = stringResource(R.string.action_done))
                }
            }
        }
        // The progress bar is drawn only while the job is running, not while it is queued.
        if (j.status == JobStatus.RUNNING) {
            Spacer(Modifier.height(8.dp))
            MsProgressBar(j.progress)
        }
        // A non-null note is shown whatever the job's status.
        j.note?.let {
            Text(it, style = Ms.type.bodySmall, color = Ms.colors.textSecondary, modifier = Modifier.padding(top = 4.dp))
        }
        // For failed jobs, errorText turns the stored error into the red message line.
        if (j.status == JobStatus.FAILED) {
            Text(
                errorText(j.error),
                style = Ms.type.bodySmall, color = Ms.colors.error, modifier = Modifier.padding(top = 4.dp),
            )
        }
        // The result URI is stored as a string and parsed again on each composition.
        val out = j.resultUri?.let { Uri.parse(it) }
        if (j.status == JobStatus.DONE && out != null) {
            val mime = ctx.contentResolver.getType(out) ?: "*/*"
            Row(verticalAlignment = Alignment.Top) {
                // Open is offered only for video and image results, and the viewer route gets both
                // the URI and the MIME type.
                if (mime.startsWith("video/") || mime.startsWith("image/")) {
                    TextButton(onClick = { go(Routes.mediaViewer(out, mime)) }) { Text(stringResource(R.string.action_open)) }
                }
                TextButton(onClick = { shareUris(ctx, listOf(out), mime, ctx.getString(R.string.action_share)) }) {
                    Text(stringResource(R.string.action_share))
                }
                if (mime.startsWith("video/") || mime.startsWith("image/")) {
                    // The URI is put into the shared vaultInbox before navigating to "vault", so
                    // the value is already set when the vault screen is composed; swapping the two
                    // steps would open the vault without it.
                    TextButton(onClick = {
                        c.vaultInbox.value = listOf(out)
                        go("vault")
                    }) {
                        Text(stringResource(R.string.action_move_to_vault))
                    }
                }
            }
        }
    }
}

/** Hosts a single tool by its id; an unknown id navigates back. */
@Composable
fun ToolScreen(tool: String, input: Uri?, back: () -> Unit, go: (String) -> Unit) {
    // Both photo ids share PhotoToolScreen and differ only in isConvert. Any other id calls back()
    // during composition, so the screen is left without drawing anything.
    when (tool) {
        "video_compress" -> VideoCompressScreen(input, back, go)
        "video_convert" -> VideoConvertScreen(input, back, go)
        "photo_compress" -> PhotoToolScreen(input, isConvert = false, back = back, go = go)
        "photo_convert" -> PhotoToolScreen(input, isConvert = true, back = back, go = go)
        "gif" -> GifScreen(input, back, go)
        "video_trim" -> VideoTrimScreen(input, back, go)
        "audio_extract" -> AudioExtractScreen(input, back, go)
        "metadata" -> MetadataToolScreen(input, back, go)
        else -> back()
    }
}

/** Metadata: picks a file if none was given, then shows its details. */
@Composable
private fun MetadataToolScreen(input: Uri?, back: () -> Unit, go: (String) -> Unit) {
    // The URI is held as a String so that rememberSaveable can keep it across configuration
    // changes; it starts from the input, or null when no input was given.
    var uri by rememberSaveable { mutableStateOf(input?.toString()) }
    // OpenDocument returns null when the user cancels, in which case uri stays null and the pick
    // card remains on screen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u != null) uri = u.toString()
    }
    // A local val copy lets the null check smart-cast, which the delegated var cannot do.
    val u = uri
    if (u == null) {
        MsScreen(title = stringResource(R.string.tool_metadata), onBack = back) {
            Column(Modifier.padding(it).padding(Spacing.gutter)) {
                PickCard(stringResource(R.string.tools_pick_file)) {
                    // The MIME filters limit the document picker to images, video and audio.
                    picker.launch(arrayOf("image/*", "video/*", "audio/*"))
                }
            }
        }
    } else {
        // Once a file is known, the details screen takes over the whole screen, with back and go
        // passed through unchanged.
        FileDetailsScreen(Uri.parse(u), "", back, go)
    }
}
