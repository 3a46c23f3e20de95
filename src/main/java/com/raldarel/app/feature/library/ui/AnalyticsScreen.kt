/*
 * Shows device storage totals, a per-kind media breakdown, the largest folders and the app's vault
 * and cache sizes, with a link to cleanup. Two produceState loaders fill the screen. The storage
 * totals load once. The breakdown reloads whenever the visual or audio access level changes. Each
 * loaded section appears only after its loader has produced a value, while the cleanup entry is
 * there from the start.
 */
package com.raldarel.app.feature.library.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.navigation.Routes
import com.raldarel.app.core.storage.StorageInfo

/** Device totals, the media breakdown by kind, the largest folders and the app's own storage. */
@Composable
fun AnalyticsScreen(back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val visual = rememberVisualAccess()
    // A second access holder for audio. Its level is a key of the breakdown loader, so a change in
    // audio access recomputes the counts.
    val audio = rememberVisualAccess(audio = true)
    // Besides the initial null there are no keys, so storage totals are read once while the screen
    // stays composed. The storage card stays hidden while the value is null.
    val info by produceState<StorageInfo?>(null) { value = StorageInfoLoader(c)(this) }
    // Keyed on both access levels: a change cancels the running load and starts a new one, and the
    // previous breakdown stays on screen until the new value arrives.
    val b by produceState<Breakdown?>(null, visual.level, audio.level) {
        value = AnalyticsBreakdownLoader(visual, c, audio, ctx)(this)
    }
    MsScreen(title = stringResource(R.string.lib_analytics), onBack = back) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = Spacing.gutter).verticalScroll(rememberScrollState())) {
            // Only the visual access banner is shown here; audio access has no banner of its own.
            AccessBanner(visual)
            info?.let {
                MsCard {
                    Text(stringResource(R.string.home_storage_title), style = Ms.type.titleMedium)
                    MsProgressBar(it.usedFraction, Modifier.padding(vertical = Spacing.s))
                    KeyValueRow(stringResource(R.string.home_storage_used), Formatters.bytes(it.usedBytes))
                    KeyValueRow(stringResource(R.string.home_storage_free), Formatters.bytes(it.freeBytes))
                }
            }
            // The three kind rows share one builder that takes a label, a count and a byte total.
            // For example, 12 photos render as "12 · " followed by Formatters.bytes of their
            // total.
            b?.let { b ->
                val row: (Int, Int, Long) -> @Composable () -> Unit = { label, n, bytes ->
                    { KeyValueRow(stringResource(label), "$n · ${Formatters.bytes(bytes)}", Modifier.padding(horizontal = Spacing.l)) }
                }
                GroupedSection(
                    stringResource(R.string.lib_media_breakdown),
                    stringResource(R.string.lib_breakdown_scope),
                    listOf(
                        row(R.string.filter_photos, b.photoCount, b.photos),
                        row(R.string.filter_videos, b.videoCount, b.videos),
                        row(R.string.filter_audio, b.audioCount, b.audio),
                    ),
                )
                // The folders section is skipped entirely when the breakdown lists no folders.
                // Each entry destructures into a display name and a byte count.
                if (b.topFolders.isNotEmpty()) GroupedSection(
                    stringResource(R.string.lib_top_folders),
                    rows = b.topFolders.map { (name, bytes) ->
                        @Composable { KeyValueRow(name, Formatters.bytes(bytes), Modifier.padding(horizontal = Spacing.l)) }
                    },
                )
                GroupedSection(
                    stringResource(R.string.lib_app_storage),
                    rows = listOf(
                        { KeyValueRow(stringResource(R.string.tab_vault), Formatters.bytes(b.vault), Modifier.padding(horizontal = Spacing.l)) },
                        { KeyValueRow(stringResource(R.string.lib_cache), Formatters.bytes(b.cache), Modifier.padding(horizontal = Spacing.l)) },
                    ),
                )
            }
            // The cleanup entry sits outside the loaded sections, so it can be tapped before
            // either loader finishes.
            GroupedSection(
                footer = stringResource(R.string.lib_no_junk_claim),
                rows = listOf({
                    MsRow(
                        stringResource(R.string.lib_cleanup), stringResource(R.string.lib_cleanup_sub),
                        Icons.Filled.CleaningServices, onClick = { go(Routes.CLEANUP) },
                    )
                }),
            )
        }
    }
}
