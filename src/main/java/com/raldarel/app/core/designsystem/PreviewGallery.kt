/*
 * Builds one stateless preview by stacking design-system components in a Column over the theme
 * background, each fed hard-coded sample text, fractions and no-op callbacks. Spacing.m spacers
 * separate the storage, segmented, grouped-settings and button groups, while the progress bar and
 * the final state components follow one another directly. Any host that accepts a `@Composable ()
 * -> Unit` can render it.
 */
package com.raldarel.app.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contenu de preview qui empile les composants du design system avec des données d'exemple.
 */
internal object PreviewGallery {
    /**
     * Held as a lambda value rather than a function, so it can be passed directly wherever plain
     * composable content is expected.
     */
    val previewContent: @Composable () -> Unit = {
        Column(
            modifier =
            Modifier
                .background(Ms.colors.background)
                .padding(Spacing.gutter),
        ) {
            LargeTitle(title = "Your media, organized.", subtitle = "Preview subtitle")

            // The fraction agrees with the sample labels: 42.1 GB used of 128 GB is about 0.33.
            StorageSummary(
                usedLabel = "Preview: 42.1 GB used",
                freeLabel = "Preview: 85.9 GB free of 128 GB",
                fraction = 0.33f,
                title = "Device storage",
                onClick = {},
            )

            Spacer(modifier = Modifier.height(Spacing.m))

            // Options are plain strings, so the label mapper returns each one unchanged; "Active"
            // is selected and stays selected because onSelect ignores the choice.
            SegmentedControl(
                options = listOf("Active", "Completed", "All"),
                selected = "Active",
                label = { it },
                onSelect = {},
            )

            Spacer(modifier = Modifier.height(Spacing.m))

            // The switch is controlled: checked is fixed at true and the empty onCheckedChange
            // never changes it, so it always shows as on.
            val toggleRow: @Composable RowScope.() -> Unit = { Switch(checked = true, onCheckedChange = {}) }
            // Each entry in rows is a composable lambda that draws one row, giving three rows
            // here.
            GroupedSection(
                title = "Privacy & Security",
                rows =
                listOf(
                    {
                        MsRow(
                            title = "Vault authentication",
                            icon = Icons.Outlined.Lock,
                            onClick = {},
                        )
                    },
                    {
                        // This row has no onClick, hides the chevron and shows the switch from
                        // toggleRow in its trailing slot instead.
                        MsRow(
                            title = "Wi-Fi only",
                            icon = Icons.Outlined.CloudDownload,
                            showChevron = false,
                            trailing = toggleRow,
                        )
                    },
                    {
                        MsRow(
                            title = "Recovery history",
                            subtitle = "Preview: 2 scans",
                            icon = Icons.Outlined.History,
                            onClick = {},
                        )
                    },
                ),
            )

            Spacer(modifier = Modifier.height(Spacing.m))

            // Modifier.weight exists only inside RowScope; with equal weights of 1f, the two
            // buttons split the width left after the 8.dp spacer evenly.
            Row {
                MsPrimaryButton(
                    text = "Continue",
                    onClick = {},
                    modifier = Modifier.weight(1f),
                )
                Spacer(modifier = Modifier.width(8.dp))
                MsSecondaryButton(
                    text = "Cancel",
                    onClick = {},
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(modifier = Modifier.height(Spacing.m))

            // A fixed progress value of 0.6f.
            MsProgressBar(
                progress = 0.6f,
            )

            EmptyState(
                icon = Icons.Outlined.Restore,
                title = "Nothing here yet",
                body = "Preview empty state",
            )

            ErrorState(
                title = "Something went wrong",
                message = "Preview error state",
                onAction = {},
                actionLabel = "Retry",
            )

            LoadingIndicator(
                label = "Preview loading",
            )

            // Shows the warning variant of BannerKind.
            InfoBanner(
                message = "Preview warning banner",
                kind = BannerKind.WARNING,
            )
        }
    }
}
