/*
 * Scans the device's media for exact or look-alike groups and offers to delete everything except
 * each group's suggested keeper. One LaunchedEffect does the work, keyed on a run counter, the
 * access level and the threshold. It lists the media, runs the matching grouping with a progress
 * callback, and stores the groups. Any key change cancels a running scan and starts over. The list
 * shows progress while groups is null, an empty state when none were found, or otherwise a summary
 * followed by one card per group.
 */
package com.raldarel.app.feature.library.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.ui.MediaThumb
import com.raldarel.app.feature.library.data.DuplicateGroup
import com.raldarel.app.feature.library.data.GroupKind
import com.raldarel.app.feature.library.data.ScanProgress

/** Exact ("exact") or look-alike ("similar") groups, each with a suggested keeper; the rest can be deleted. */
@Composable
fun DuplicatesScreen(mode: String, back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    // Any mode other than "similar" runs the exact scan.
    val similar = mode == "similar"
    // Bumped by the refresh button, the access holder's callback and the delete flow's callback;
    // each bump restarts the scan effect.
    var run by remember { mutableIntStateOf(0) }
    val access = rememberVisualAccess { run++ }
    // Saveable, so a chosen threshold survives recreation. It defaults to 8 and is passed straight
    // to the similar grouping.
    var threshold by rememberSaveable { mutableIntStateOf(8) }
    var progress by remember { mutableStateOf<ScanProgress?>(null) }
    var groups by remember { mutableStateOf<List<DuplicateGroup>?>(null) }
    val delete = rememberDeleteFlow { run++ }
    // Without access the effect returns before touching any state. Otherwise groups is cleared
    // first so the progress view shows, and progress starts at LISTING with zero counts until the
    // grouping reports.
    LaunchedEffect(run, access.level, threshold) {
        if (access.level == AccessLevel.NONE) return@LaunchedEffect
        groups = null
        progress = ScanProgress(ScanProgress.Phase.LISTING, 0, 0)
        val items = c.media.queryAll()
        // Each progress report replaces the progress state, which drives the phase text and the
        // bar below.
        groups = if (similar) c.duplicates.similar(items, threshold) { progress = it }
        else c.duplicates.exact(items) { progress = it }
    }

    MsScreen(
        title = stringResource(if (similar) R.string.dup_similar else R.string.dup_exact),
        onBack = back,
        actions = {
            IconButton({ run++ }, enabled = groups != null) { Icon(Icons.Filled.Refresh, stringResource(R.string.dup_rescan)) }
        },
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad).padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.m),
        ) {
            item {
                AccessBanner(access)
                Text(
                    stringResource(if (similar) R.string.dup_similar_explain else R.string.dup_exact_explain),
                    style = Ms.type.bodyMedium, color = Ms.colors.textSecondary,
                )
                if (similar) {
                    // Local slider position, reset from threshold whenever threshold changes.
                    // Dragging updates only this value; releasing commits it to threshold, which
                    // restarts the scan.
                    var pick by remember(threshold) { mutableFloatStateOf(threshold.toFloat()) }
                    Text(stringResource(R.string.dup_threshold), style = Ms.type.labelLarge)
                    // Fifteen steps over 0..16 give 17 stops, one per whole number, so toInt() on
                    // release commits the number at the thumb's stop, e.g. 11.
                    Slider(pick, { pick = it }, valueRange = 0f..16f, steps = 15, onValueChangeFinished = { threshold = pick.toInt() })
                }
            }
            val found = groups
            when {
                access.level == AccessLevel.NONE -> Unit
                // Before any report arrives, or for any phase not named here, the text shows the
                // listing phase.
                found == null -> item {
                    val p = progress
                    Text(
                        stringResource(
                            when (p?.phase) {
                                ScanProgress.Phase.HASHING -> R.string.dup_phase_hashing
                                ScanProgress.Phase.FINGERPRINTING -> R.string.dup_phase_fingerprint
                                else -> R.string.dup_phase_listing
                            },
                        ),
                        style = Ms.type.bodyMedium,
                    )
                    // The bar gets null instead of a fraction while the total is zero; with 30 of
                    // 120 done it gets 0.25.
                    MsProgressBar(p?.takeIf { it.total > 0 }?.let { it.done.toFloat() / it.total }, Modifier.padding(top = Spacing.s))
                }
                found.isEmpty() -> item {
                    EmptyState(stringResource(R.string.dup_none_title), stringResource(R.string.dup_none_body))
                }
                else -> {
                    item {
                        Text(pluralStringResource(R.plurals.dup_groups, found.size, found.size), style = Ms.type.titleMedium)
                        Text(
                            stringResource(R.string.dup_reclaim) + ": " + Formatters.bytes(found.sumOf { it.reclaimableBytes }),
                            style = Ms.type.bodyMedium,
                        )
                        // Sends every item except each group's keeper to the delete flow. For
                        // groups of 3 and 2 items, 2 plus 1 means 3 items go. List minus removes
                        // only the first element equal to the keeper.
                        MsPrimaryButton(
                            stringResource(R.string.dup_review_delete),
                            { delete.start(found.flatMap { g -> g.items - g.suggestedKeep }) },
                            Modifier.fillMaxWidth().padding(top = Spacing.s),
                        )
                    }
                    items(found) { GroupCard(it, go) }
                }
            }
        }
    }
}

/**
 * Lists each member of a group with its size and a keep or delete label. The suggested keeper,
 * matched by equality, also gets a trailing badge. Each row opens its item through
 * MediaViewerOpener.
 */
@Composable
private fun GroupCard(g: DuplicateGroup, go: (String) -> Unit) {
    val keep = g.suggestedKeep
    MsCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = Spacing.s)) {
        // The when is used as a value, so it must cover every GroupKind; a new kind needs a label
        // here.
        StatusPill(
            stringResource(
                when (g.kind) {
                    GroupKind.EXACT -> R.string.dup_kind_exact
                    GroupKind.SIMILAR -> R.string.dup_kind_similar
                    GroupKind.BURST -> R.string.dup_kind_burst
                },
            ),
            Ms.colors.accent,
            Modifier.padding(horizontal = Spacing.l),
        )
        g.items.forEach { m ->
            MsRow(
                title = m.name,
                subtitle = Formatters.bytes(m.size) + " · " + stringResource(if (m == keep) R.string.dup_keep else R.string.dup_will_delete),
                onClick = MediaViewerOpener(go, m),
                showChevron = false,
                leading = { MediaThumb(m.uri, isVideo(m), Modifier.size(48.dp)) },
                trailing = if (m == keep) ({ StatusPill(stringResource(R.string.dup_best), Ms.colors.success) }) else null,
            )
        }
    }
}
