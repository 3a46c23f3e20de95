package com.raldarel.app.feature.recovery.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.ui.errorText
import com.raldarel.app.feature.recovery.data.RestoreReport

// Restore report: result summary, failed items and the follow-up actions.
@Composable
internal fun RestoreReportSheet(
    r: RestoreReport, savedTo: String, onDone: () -> Unit,
    eligibleVaultCopies: List<Uri>, onVault: (Uri) -> Unit,
) {
    // Scrolls because the summary rows, up to six failure lines and the buttons together can
    // exceed the sheet's height.
    Column(
        Modifier.padding(horizontal = Spacing.gutter).padding(bottom = Spacing.l)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon stays a check mark either way; only its tint changes, turning to warning when
        // even one item failed.
        Icon(
            Icons.Default.CheckCircle, null, tint = if (r.failed == 0) Ms.colors.success else Ms.colors.warning,
            modifier = Modifier.size(40.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.rec2_report_title), style = Ms.type.titleLarge)
        Spacer(Modifier.height(Spacing.m))
        GroupedSection(
            null,
            rows = listOf(
                {
                    MsRow(stringResource(R.string.rec2_report_success), showChevron = false) {
                        Text(
                            "${r.restored}",
                            style = Ms.type.titleMedium, color = Ms.colors.success,
                        )
                    }
                },
                {
                    MsRow(stringResource(R.string.rec2_report_failed), showChevron = false) {
                        // A zero failure count is drawn in secondary colour so that only a
                        // non-zero count stands out in red.
                        Text(
                            "${r.failed}",
                            style = Ms.type.titleMedium,
                            color = if (r.failed > 0) Ms.colors.error else Ms.colors.textSecondary,
                        )
                    }
                },
                {
                    // The destination is shown as the row's secondary text rather than as a
                    // trailing value like the two counts above.
                    MsRow(stringResource(R.string.rec2_report_destination), subtitle = savedTo, showChevron = false)
                },
            ),
        )
        // Failure breakdown — only the items that did not restore.
        r.results.filter { !it.ok }.take(6).forEach { e ->
            Text(
                "• ${e.name}: ${errorText(e.reason)}",
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                style = Ms.type.bodySmall, color = Ms.colors.textSecondary,
            )
        }
        Text(
            stringResource(R.string.rec_verified_note),
            modifier = Modifier.padding(vertical = Spacing.m),
            style = Ms.type.bodySmall, color = Ms.colors.textSecondary,
        )
        MsPrimaryButton(stringResource(R.string.action_done), onDone, modifier = Modifier.fillMaxWidth())
        // The button is hidden when no copy is eligible, which also keeps first() from throwing on
        // an empty list.
        if (eligibleVaultCopies.isNotEmpty()) {
            // Only the first eligible copy is opened; any further entries in the list cannot be
            // reached from this button.
            TextButton(onClick = { onVault(eligibleVaultCopies.first()) }) {
                Icon(Icons.Default.LockOpen, null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.vault_open), style = Ms.type.labelLarge)
            }
        }
    }
}
