/*
 * Lets the user pick photos, set format, quality, size and metadata options, preview the encoded
 * size of the first photo, and queue one background job for all picked photos. Each setting is
 * copied into a local and closed into encParams, which builds the PhotoJob for a uri and output
 * file; the preview and the batch job both use it. Changing the pick or any setting clears the
 * stale preview. Starting the job enqueues it and leaves the screen at once.
 */
package com.raldarel.app.feature.tools.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.MsSwitchRow
import com.raldarel.app.core.designsystem.SegmentedControl
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.media.MediaProbe
import com.raldarel.app.core.media.tools.PhotoFormat
import com.raldarel.app.core.media.tools.PhotoJob
import java.io.File
import kotlinx.coroutines.launch

/** Photo compress ([isConvert] false: quality and resize) or convert (format first); one job for all picked photos. */
@Composable
fun PhotoToolScreen(input: Uri?, isConvert: Boolean, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    val ctx = c.appContext
    val scope = rememberCoroutineScope()
    // Kept as strings so saved state can hold them; starts with the incoming uri when there is
    // one.
    var picked by rememberSaveable { mutableStateOf(listOfNotNull(input?.toString())) }
    // A cancelled or empty pick keeps the previous selection; a non-empty pick replaces it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { list ->
        if (list.isNotEmpty()) picked = list.map { it.toString() }
    }
    // Held as the state object rather than a delegate, because the object itself is handed to the
    // preview and batch jobs.
    val format = rememberSaveable { mutableStateOf(PhotoFormat.JPEG) }
    // Defaults to 80; the slider limits it to 10 through 100.
    var quality by rememberSaveable { mutableIntStateOf(80) }
    // Null keeps the original dimensions.
    var maxDimension by rememberSaveable { mutableStateOf<Int?>(null) }
    var keepMeta by rememberSaveable { mutableStateOf(true) }
    var removeLocation by rememberSaveable { mutableStateOf(true) }
    // The preview's output file and its size in bytes; null until a preview for the current
    // settings exists.
    val preview = remember { mutableStateOf<Pair<File, Long>?>(null) }
    val previewing = remember { mutableStateOf(false) }
    val uris = picked.map { Uri.parse(it) }
    // Settings captured now, so a queued job keeps the choices made when it was started.
    val q = quality; val dim = maxDimension; val keep = keepMeta; val noGps = removeLocation
    // Reads format.value when the lambda runs, while quality, size and metadata choices are the
    // values fixed at this composition.
    val encParams: (Uri, File) -> PhotoJob = { u, f -> PhotoJob(u, f, format.value, q, dim, keep, noGps) }
    // A preview only stands for the settings it was made with.
    LaunchedEffect(picked, format.value, q, dim, keep, noGps) { preview.value = null }

    MsScreen(stringResource(if (isConvert) R.string.tool_photo_convert else R.string.tool_photo_compress), onBack = back) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.m),
        ) {
            PickCard(stringResource(R.string.tools_pick_photos)) { picker.launch(arrayOf("image/*")) }
            if (uris.isNotEmpty()) {
                // Sum of input sizes with a negative (unknown) size counted as 0, e.g. 2 MB plus
                // -1 gives 2 MB; probed again only when the pick changes.
                val inBytes = remember(picked) { uris.sumOf { MediaProbe.size(ctx.contentResolver, it).coerceAtLeast(0) } }
                Text(stringResource(R.string.tools_format), style = Ms.type.titleSmall)
                // Each format is labelled with its ext in capitals.
                SegmentedControl(PhotoFormat.entries, format.value, { it.ext.uppercase() }, { format.value = it })
                // Quality applies only to lossy formats; lossless ones show a note instead.
                if (format.value.lossy) {
                    Text(stringResource(R.string.photo_quality) + " · $quality", style = Ms.type.titleSmall)
                    Slider(quality.toFloat(), { quality = it.toInt() }, valueRange = 10f..100f)
                } else {
                    Text(stringResource(R.string.photo_lossless), style = Ms.type.bodySmall, color = Ms.colors.textSecondary)
                }
                if (!isConvert) {
                    Text(stringResource(R.string.photo_resize), style = Ms.type.titleSmall)
                    // null shows the original-size label, other values show as "<n> px".
                    SegmentedControl(listOf(null, 4096, 2048, 1280), maxDimension, { d -> d?.let { "$it px" } ?: stringResource(R.string.tools_original) }, { maxDimension = it })
                }
                // Only the first picked photo is checked for transparency; the warning shows when
                // it has alpha and the chosen format cannot keep it.
                val alpha = remember(picked) { hasPhotoAlpha(ctx, uris.first()) }
                if (alpha && !format.value.supportsAlpha) InfoBanner(stringResource(R.string.photo_alpha_warning), kind = BannerKind.WARNING)
                // PNG always shows the metadata-removed note, even with keep switched on.
                MsSwitchRow(
                    stringResource(R.string.photo_keep_meta),
                    stringResource(if (keepMeta && format.value != PhotoFormat.PNG) R.string.photo_meta_kept_note else R.string.photo_meta_removed_note),
                    keepMeta,
                ) { keepMeta = it }
                // The location switch only appears while metadata is kept.
                if (keepMeta) MsSwitchRow(stringResource(R.string.photo_drop_gps), null, removeLocation) { removeLocation = it }

                KeyValueRow(stringResource(R.string.tools_before), Formatters.bytes(inBytes))
                // Shows the preview's byte size, or the unknown label until a preview exists.
                KeyValueRow(
                    stringResource(R.string.tools_after),
                    preview.value?.second?.let { Formatters.bytes(it) } ?: stringResource(R.string.tools_after_unknown),
                )
                MsSecondaryButton(stringResource(R.string.tools_preview), {
                    // Set before launching so the button disables at once; the preview encodes
                    // only the first photo.
                    previewing.value = true
                    scope.launch { photoPreviewJob(ctx, format, encParams, uris.first(), preview, previewing) }
                }, Modifier.fillMaxWidth(), enabled = !previewing.value)

                val n = uris.size
                val title = pluralStringResource(R.plurals.tools_job_photos, n, n)
                // Compress and convert differ only in the button plural and the job type string
                // passed to enqueueTool.
                MsPrimaryButton(pluralStringResource(if (isConvert) R.plurals.photo_process_n else R.plurals.tools_compress_n, n, n), {
                    enqueueTool(c, title, if (isConvert) "photo_convert" else "photo_compress") { jc ->
                        photoBatchJob(jc, uris, ctx, encParams, c, isConvert, format)
                    }
                    // Returns to the previous screen right after enqueueing.
                    back()
                }, Modifier.fillMaxWidth())
            }
        }
    }
}
