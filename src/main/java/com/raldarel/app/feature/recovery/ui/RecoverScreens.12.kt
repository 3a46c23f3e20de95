package com.raldarel.app.feature.recovery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoveryScanEntity
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsTextField

// ---- Results ------------------------------------------------------------

@Composable
@Suppress("LongParameterList")
internal fun LazyGridItemScope.RecoveryResultsContent(
    all: List<RecoveryResultEntity>,
    query: MutableState<String>,
    filter: MutableState<EvFilter>,
    scan: State<RecoveryScanEntity?>,
    untrashCount: MutableIntState,
    searching: MutableState<Boolean>,
) {
    Column {
        // Scan status: examined/found summary plus one banner per distinct scan error code.
        val sc = scan.value
        if (sc != null) {
            // A cancelled scan keeps its examined and found counts and only appends the stopped
            // note after a " · " separator.
            Text(
                text = stringResource(R.string.rec_scan_summary, sc.examined, sc.found) +
                    if (sc.cancelled) " · " + stringResource(R.string.rec_scan_stopped) else "",
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
            )
        }
        // Splitting on commas and dropping blank pieces means an empty string or a trailing comma
        // adds no banner, and "A,,A," shows one banner for A. A null scan or null errors shows
        // none, and any code not listed falls back to the generic source message.
        sc?.errors?.split(",")?.filter { it.isNotBlank() }?.distinct()?.forEach { code ->
            val msg = when (code) {
                "FOLDER_ACCESS_LOST" -> R.string.rec_err_folder
                "SHARED_ACCESS_REQUIRED" -> R.string.rec_shared_permission
                "TRASH_NEEDS_ANDROID_11" -> R.string.rec_src_trash_unsupported
                "TRASH_PERMISSION" -> R.string.rec_trash_needs_permission
                "ARCHIVE_UNREADABLE" -> R.string.rec_err_archive
                "SCAN_LIMIT" -> R.string.rec_scan_limit
                else -> R.string.rec_err_source
            }
            InfoBanner(
                message = stringResource(msg),
                modifier = Modifier.padding(vertical = 6.dp),
                kind = BannerKind.INFO,
            )
        }

        // Count of ordinary accessible files among the results.
        val ordinaryCount = all.count { it.evidence == RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE }
        // No banner appears when none of the results are ordinary accessible files.
        if (ordinaryCount > 0) {
            InfoBanner(
                message = stringResource(R.string.rec_existing_count, ordinaryCount),
                modifier = Modifier.padding(vertical = 6.dp),
                kind = BannerKind.INFO,
            )
        }

        // A finished scan with no results gets its own empty-scope wording.
        val currentScan = scan.value
        // Requiring finishedAt keeps the empty-scope wording hidden while a scan is still running
        // or when no scan exists, so an empty list alone never triggers it.
        if (all.isEmpty() && currentScan?.finishedAt != null) {
            InfoBanner(
                message = stringResource(R.string.rec_empty_scope),
                modifier = Modifier.padding(vertical = 6.dp),
                kind = BannerKind.INFO,
            )
        }

        // Untrash feedback banner; its action resets the count.
        val untrashed = untrashCount.intValue
        // Zero or below hides the banner, so resetting the count to 0 in onAction is what
        // dismisses it.
        if (untrashed > 0) {
            InfoBanner(
                message = pluralStringResource(R.plurals.rec_untrashed, untrashed, untrashed),
                modifier = Modifier.padding(vertical = 6.dp),
                kind = com.raldarel.app.core.designsystem.BannerKind.SUCCESS,
                actionLabel = stringResource(R.string.action_ok),
                onAction = { untrashCount.intValue = 0 },
            )
        }

        // Hiding the field does not clear query.value, so the last typed text stays in query after
        // the field is hidden.
        if (searching.value) {
            MsTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = stringResource(R.string.action_search),
                modifier = Modifier.padding(vertical = 6.dp),
            )
        }
        LazyRow(
            modifier = Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chip order follows EvFilter.entries, and every chip receives the same all list and
            // shared filter state.
            items(EvFilter.entries.toList()) { f -> evFilterChip(f, all, filter) }
        }

        // Explain ordinary files when that filter is selected, or when "all" includes any.
        val showExplain = filter.value == EvFilter.ORDINARY ||
            (filter.value == EvFilter.ALL && all.any {
                it.evidence == RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE
            })
        if (showExplain) {
            InfoBanner(
                message = stringResource(R.string.ev_ordinary_explain),
                modifier = Modifier.padding(bottom = 6.dp),
                kind = com.raldarel.app.core.designsystem.BannerKind.INFO,
            )
        }
    }
}
