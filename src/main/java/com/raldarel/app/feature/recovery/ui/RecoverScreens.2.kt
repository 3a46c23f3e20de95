package com.raldarel.app.feature.recovery.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.RecoveryScanEntity
import com.raldarel.app.core.designsystem.ButtonVariant
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsButton
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsTopBar
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.navigation.Routes
import com.raldarel.app.navigation.tabBarClearance

@Composable
fun RecoverScreen(go: (String) -> Unit, c: AppContainer) {
    // Collection follows the lifecycle and pauses below STARTED, so the recent list refreshes when
    // the screen becomes visible again.
    val scans by c.db.recovery().scans().collectAsStateWithLifecycle(emptyList())
    // The top bar has no title action and no navigation callbacks. The bottom content padding adds
    // tabBarClearance so the last scan row can scroll clear of the tab bar.
    androidx.compose.material3.Scaffold(
        topBar = { MsTopBar(stringResource(R.string.tab_recover)) },
        containerColor = Ms.colors.background,
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(start = Spacing.gutter, end = Spacing.gutter, bottom = tabBarClearance),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.m)) {
                    MsCard(
                        Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = Spacing.gutter, vertical = Spacing.xl),
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(Spacing.m),
                        ) {
                            // The icon is decorative, so its content description is null and
                            // screen readers rely on the hero title.
                            Icon(Icons.Filled.Search, null, modifier = Modifier.size(40.dp), tint = Ms.colors.accent)
                            Text(stringResource(R.string.rec2_subtitle), style = Ms.type.titleMedium, color = Ms.colors.textPrimary)
                            // The hero body is capped at three lines and ends with an ellipsis, so
                            // longer translations are cut off rather than growing the card.
                            Text(
                                stringResource(R.string.onb2_recover_body),
                                style = Ms.type.bodySmall,
                                color = Ms.colors.textSecondary,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Both buttons take weight 1f, so they split the row width equally.
                            // Both navigate to recover/scan.
                            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.s)) {
                                MsButton(stringResource(R.string.rec2_scan), onClick = { go("recover/scan") }, modifier = Modifier.weight(1f), variant = ButtonVariant.Primary, trailing = Icons.AutoMirrored.Filled.ArrowForward)
                                MsButton(stringResource(R.string.rec_add_folder), onClick = { go("recover/scan") }, modifier = Modifier.weight(1f), variant = ButtonVariant.Secondary)
                            }
                        }
                    }
                    // The disclosure sits outside the card in the warning colour and is shown in
                    // every state.
                    Text(
                        stringResource(R.string.rec_honesty),
                        style = Ms.type.bodySmall,
                        color = Ms.colors.warning,
                    )
                }
            }
            recoverSourceItems(go, scans)
        }
    }
}

/** Source rows, then the five most recent scans (or a placeholder when there are none). */
internal fun LazyListScope.recoverSourceItems(go: (String) -> Unit, scans: List<RecoveryScanEntity>) {
    item {
        GroupedSection(
            null,
            rows = listOf<@Composable () -> Unit>(
                {
                    // The subtitle depends on the OS level. API 30 and above gets the
                    // trash description, and older versions get the unsupported text. The
                    // row still opens the scan route on every version.
                    MsRow(
                        title = stringResource(R.string.rec_src_trash),
                        subtitle = stringResource(if (Build.VERSION.SDK_INT >= 30) R.string.rec_src_trash_sub else R.string.rec_src_trash_unsupported),
                        icon = Icons.Filled.RestoreFromTrash,
                        onClick = { go("recover/scan") },
                    )
                },
                {
                    MsRow(
                        title = stringResource(R.string.rec_src_folder),
                        subtitle = stringResource(R.string.rec_src_folder_sub),
                        icon = Icons.Filled.FolderOpen,
                        tint = Ms.colors.lavender,
                        onClick = { go("recover/scan") },
                    )
                },
                {
                    MsRow(
                        title = stringResource(R.string.rec_src_archive),
                        subtitle = stringResource(R.string.rec_src_archive_sub),
                        icon = Icons.Filled.Archive,
                        tint = Ms.colors.warning,
                        onClick = { go("recover/scan") },
                    )
                },
                {
                    // Only the backup and vault-deleted rows leave the recovery flow. The
                    // other three sources all go to recover/scan with no source in the
                    // route.
                    MsRow(
                        title = stringResource(R.string.rec_src_backup),
                        subtitle = stringResource(R.string.rec_src_backup_sub),
                        icon = Icons.Filled.Shield,
                        tint = Ms.colors.security,
                        onClick = { go("vault/restore") },
                    )
                },
                {
                    MsRow(
                        title = stringResource(R.string.rec_src_vault_deleted),
                        subtitle = stringResource(R.string.rec_src_vault_deleted_sub),
                        icon = Icons.Filled.Lock,
                        tint = Ms.colors.security,
                        onClick = { go("vault/deleted") },
                    )
                },
            ),
        )
    }
    // This header is always present, above either the empty placeholder or the scan rows.
    item {
        Text(
            stringResource(R.string.rec_recent_scans),
            style = Ms.type.titleSmall,
            color = Ms.colors.textSecondary,
            modifier = Modifier.padding(start = Spacing.xs, top = Spacing.s, bottom = Spacing.s),
        )
    }
    // This placeholder replaces the list only while scans is empty. It has no click
    // handler and hides the chevron, so it cannot be tapped. When scans is not empty, the
    // items block below shows at most five rows keyed by id. LazyColumn requires those ids
    // to be unique.
    if (scans.isEmpty()) item {
        GroupedSection(
            null,
            rows = listOf<@Composable () -> Unit>(
                {
                    MsRow(
                        title = stringResource(R.string.rec_no_scans),
                        subtitle = stringResource(R.string.rec_no_scans_body),
                        icon = Icons.Filled.Search,
                        showChevron = false,
                    )
                },
            ),
        )
    }
    // Only the five most recent scans are listed.
    items(scans.take(5), key = { it.id }) { scan ->
        GroupedSection(
            null,
            rows = listOf<@Composable () -> Unit>(
                {
                    // Each scan row opens the results of that scan.
                    MsRow(
                        title = Formatters.dateTime(scan.startedAt),
                        subtitle = stringResource(R.string.rec_scan_summary, scan.examined, scan.found),
                        icon = Icons.Filled.Search,
                        onClick = { go(Routes.recoverResults(scan.id)) },
                    )
                },
            ),
        )
    }
}
