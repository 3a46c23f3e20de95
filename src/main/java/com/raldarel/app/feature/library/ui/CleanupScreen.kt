/*
 * Lists cleanup suggestions and routes each one to the screen or action that handles it. A reload
 * counter is bumped by the visual and audio access holders and by the delete flow's callback. That
 * counter is a key of the stats loader, so those events recompute the large-file totals and the
 * blurry list. The completed-downloads count, by contrast, is read once. The duplicate rows
 * navigate with the same "exact" and "similar" mode strings that DuplicatesScreen compares
 * against.
 */
package com.raldarel.app.feature.library.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.flow.first

/** Cleanup suggestions: duplicates, look-alikes, large files, blurry photos and finished downloads. */
@Composable
fun CleanupScreen(back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    // Used only as a loader key; incrementing it is what forces the stats to recompute.
    var reload by remember { mutableIntStateOf(0) }
    val visual = rememberVisualAccess { reload++ }
    val audio = rememberVisualAccess(audio = true) { reload++ }
    val delete = rememberDeleteFlow { reload++ }
    // Recomputes on each access-level change or reload bump. The large-file count and byte sum
    // both come from the same largest() list, e.g. files of 1, 2 and 4 GB give 3 files and 7 GB.
    val stats by produceState<Stats?>(null, visual.level, audio.level, reload) {
        val items = visibleMedia(c, visual, audio)
        val large = largest(items)
        value = Stats(large.size, large.sumOf { it.size }, c.duplicates.blurry(items))
    }
    // Has no keys, so the count comes from the first emission of the downloads table when the
    // screen enters composition. It does not follow reload.
    val oldDownloads by produceState(0) {
        value = c.db.downloads().observeAll().first().count { it.status == DownloadStatus.COMPLETED }
    }
    MsScreen(title = stringResource(R.string.lib_cleanup), onBack = back) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = Spacing.gutter).verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.cleanup_intro), style = Ms.type.bodyMedium, color = Ms.colors.textSecondary)
            AccessBanner(visual)
            // Reading the delegated state once into a local gives the rows below one snapshot to
            // null-check and use.
            val s = stats
            GroupedSection(
                stringResource(R.string.cleanup_suggestions),
                stringResource(R.string.lib_no_junk_claim),
                listOf(
                    {
                        MsRow(stringResource(R.string.dup_exact), stringResource(R.string.cleanup_exact_sub), Icons.Filled.ContentCopy,
                            onClick = { go(Routes.duplicates("exact")) })
                    },
                    {
                        MsRow(stringResource(R.string.dup_similar), stringResource(R.string.cleanup_similar_sub), Icons.Filled.PhotoLibrary,
                            onClick = { go(Routes.duplicates("similar")) })
                    },
                    {
                        // Stays null, showing no figure, until the stats have loaded.
                        MsRow(stringResource(R.string.lib_large_files), stringResource(R.string.cleanup_large_sub), Icons.Filled.SdStorage,
                            value = s?.let { "${it.large} · ${Formatters.bytes(it.largeBytes)}" }, onClick = { go(Routes.LARGE_FILES) })
                    },
                    {
                        // Blurry photos come from sharpness cached by a similar-photos scan only.
                        val n = s?.blurry?.size ?: 0
                        // With no blurry photos the row gets a null click handler. Otherwise a tap
                        // hands the whole blurry list to the delete flow, and n above zero implies
                        // s is non-null there.
                        MsRow(stringResource(R.string.cleanup_blurry), pluralStringResource(R.plurals.cleanup_blurry_sub, n, n) + "\n" +
                            stringResource(R.string.cleanup_blurry_note), Icons.Filled.BlurOn,
                            onClick = if (n > 0) ({ delete.start(s!!.blurry) }) else null)
                    },
                    {
                        // Opens the downloads screen rather than deleting anything; the count
                        // covers only COMPLETED rows.
                        MsRow(stringResource(R.string.cleanup_old_downloads),
                            pluralStringResource(R.plurals.cleanup_old_downloads_sub, oldDownloads, oldDownloads), Icons.Filled.Download,
                            onClick = { go(Routes.DOWNLOADS) })
                    },
                ),
            )
        }
    }
}
