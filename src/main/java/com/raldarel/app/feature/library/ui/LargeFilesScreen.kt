/*
 * Lists the largest media files the app may read and lets the user tick and delete them.
 * visibleMedia gathers photos and videos when visual access is granted and audio when audio access
 * is, and largest keeps the 50 biggest non-empty ones, largest first. The list is loaded inside
 * produceState, keyed on both access levels and a reload counter. The access callbacks and the
 * delete callback bump that counter, so the query runs again whenever they fire.
 */
package com.raldarel.app.feature.library.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.AppContainer
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaKind
import com.raldarel.app.core.ui.MediaThumb

/** How many of the largest files count as "large"; no size threshold applies. */
internal const val LARGE_COUNT = 50

/** The [LARGE_COUNT] largest non-empty items, largest first. */
internal fun largest(items: List<MediaItem>): List<MediaItem> =
    items.filter { it.size > 0 }.sortedByDescending { it.size }.take(LARGE_COUNT)

/** Photos and videos while visual access allows, plus audio while audio access does. */
internal suspend fun visibleMedia(c: AppContainer, visual: VisualAccessState, audio: VisualAccessState): List<MediaItem> =
    (if (visual.level != AccessLevel.NONE) c.media.queryAll() else emptyList()) +
        (if (audio.level != AccessLevel.NONE) c.media.query(MediaKind.AUDIO) else emptyList())

/** The largest files, largest first; tick some and delete them. */
@Composable
fun LargeFilesScreen(back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    // Only used as a produceState key; incrementing it re-runs the query even when neither access
    // level changed.
    var reload by remember { mutableIntStateOf(0) }
    val visual = rememberVisualAccess { reload++ }
    val audio = rememberVisualAccess(audio = true) { reload++ }
    var selected by remember { mutableStateOf(emptySet<MediaItem>()) }
    // The callback clears the ticks and bumps reload, so no deleted item stays ticked and the list
    // is queried again.
    val delete = rememberDeleteFlow { selected = emptySet(); reload++ }
    // Starts as null, meaning not loaded yet; e.g. 120 visible non-empty items yield the 50
    // largest, biggest first.
    val items by produceState<List<MediaItem>?>(null, visual.level, audio.level, reload) {
        value = largest(visibleMedia(c, visual, audio))
    }
    MsScreen(
        title = stringResource(R.string.lib_large_files),
        onBack = back,
        actions = {
            if (selected.isNotEmpty()) {
                // Only shown while something is ticked; the delete flow gets a list snapshot of
                // the ticked items.
                IconButton({ delete.start(selected.toList()) }) { Icon(Icons.Filled.Delete, stringResource(R.string.action_delete)) }
            }
        },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).padding(horizontal = Spacing.gutter)) {
            item { AccessBanner(visual) }
            val list = items
            // The empty message needs a finished load (non-null list) and visual access; with
            // visual access at NONE only the banner row remains.
            if (list != null && list.isEmpty() && visual.level != AccessLevel.NONE) item {
                EmptyState(stringResource(R.string.lib_large_none), stringResource(R.string.lib_large_none_body))
            }
            // Rows are keyed by the uri string; a null list (still loading) renders no rows.
            items(list.orEmpty(), key = { it.uri.toString() }) { m ->
                MsRow(
                    title = m.name,
                    subtitle = Formatters.bytes(m.size),
                    onClick = MediaViewerOpener(go, m),
                    showChevron = false,
                    leading = { MediaThumb(m.uri, isVideo(m), Modifier.size(48.dp), isAudio = m.kind == MediaKind.AUDIO) },
                    trailing = {
                        Checkbox(m in selected, { on -> selected = if (on) selected + m else selected - m })
                    },
                )
            }
        }
    }
}
