package com.raldarel.app.feature.recovery.ui

import android.content.IntentSender
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.Integrity
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.RecoverySourceType
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.core.ui.errorText
import com.raldarel.app.feature.recovery.data.RestoreReport
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the recovered-item preview: the preview box, the evidence pill, the metadata card
 * and the restore action. Backup entries (RALDAREL_BACKUP) keep the restore button disabled.
 */
@Composable
internal fun recoveryPreviewContent(
    res: RecoveryResultEntity,
    c: AppContainer,
    untrash: (IntentSender) -> Unit,
    scope: CoroutineScope,
    previewUriState: State<Uri?>,
    reportState: MutableState<RestoreReport?>,
    busyState: MutableState<Boolean>,
    pad: PaddingValues,
) {
    // Reading through the delegates makes this content recompose when the preview, report or busy
    // state changes.
    val previewUri by previewUriState
    val report by reportState
    val busy by busyState

    Column(
        Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp)).background(Ms.colors.divider),
            contentAlignment = Alignment.Center,
        ) {
            when {
                // Encrypted backups are checked first, so they show the shield even when their
                // MIME type is image or video.
                res.evidence == RecoveryEvidence.ENCRYPTED_BACKUP ->
                    Icon(Icons.Filled.Shield, contentDescription = null, tint = Ms.colors.security, modifier = Modifier.size(64.dp))
                !res.mimeType.startsWith("image/") && !res.mimeType.startsWith("video/") ->
                    Icon(Icons.Filled.InsertDriveFile, contentDescription = null, tint = Ms.colors.accent, modifier = Modifier.size(64.dp))
                // Media without a resolved preview URI leaves the box empty.
                else -> previewUri?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = res.displayName,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }

        Spacer(Modifier.height(Spacing.m))
        val (pillText, pillColor) = evidenceLabel(res.evidence)
        StatusPill(pillText, pillColor)
        Text(
            evidenceExplanation(res.evidence),
            modifier = Modifier.padding(vertical = 8.dp),
            style = Ms.type.bodyMedium,
            color = Ms.colors.textSecondary,
        )

        MsCard(Modifier.fillMaxWidth()) {
            KeyValueRow(stringResource(R.string.meta_type), res.mimeType)
            KeyValueRow(stringResource(R.string.meta_size), Formatters.bytes(res.size))
            // A zero or negative width, duration or timestamp means unknown, and that row is left
            // out.
            if (res.width > 0) KeyValueRow(stringResource(R.string.meta_dimensions), "${res.width} × ${res.height}")
            if (res.durationMs > 0) KeyValueRow(stringResource(R.string.meta_duration), Formatters.duration(res.durationMs))
            if (res.modifiedAt > 0) KeyValueRow(stringResource(R.string.meta_modified), Formatters.dateTime(res.modifiedAt))
            KeyValueRow(
                stringResource(R.string.rec_source),
                if (res.sourceType == RecoverySourceType.MEDIASTORE_TRASH) stringResource(R.string.rec_src_trash)
                else res.sourceLabel + (res.entryPath?.let { " › $it" } ?: ""),
            )
            if (res.sourceType == RecoverySourceType.MEDIASTORE_TRASH) {
                // For trashed items the source label holds the expiry timestamp.
                val exp = res.sourceLabel.toLongOrNull()
                if (exp != null && exp > 0L) KeyValueRow(stringResource(R.string.rec_trash_expires), Formatters.date(exp))
            }
            KeyValueRow(
                stringResource(R.string.rec_integrity),
                stringResource(
                    when (res.integrity) {
                        Integrity.VALID -> R.string.rec_integrity_valid
                        Integrity.CORRUPT -> R.string.rec_integrity_corrupt
                        Integrity.UNVERIFIED -> R.string.rec_integrity_unverified
                    },
                ),
            )
        }

        Spacer(Modifier.height(Spacing.m))
        report?.let {
            // This screen restores one item, so the plural is always formatted with a count of 1.
            val message = if (it.restored > 0) pluralStringResource(R.plurals.rec_restored, 1, 1)
            else errorText(it.results.firstOrNull()?.reason)
            InfoBanner(message, kind = if (it.restored > 0) BannerKind.SUCCESS else BannerKind.ERROR)
        }

        // Once the item is restored only a note is shown; backup entries get a disabled button.
        if (res.restoredUri != null || report?.restored == 1) {
            Text(stringResource(R.string.rec_already_restored), color = Ms.colors.success, style = Ms.type.bodyMedium)
        } else MsPrimaryButton(
            stringResource(R.string.action_restore),
            onClick = remember(res, c, untrash, scope) { { onPreviewAction(res, c, untrash, scope, busyState, reportState) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = res.sourceType != RecoverySourceType.RALDAREL_BACKUP,
            icon = Icons.Filled.Restore,
            loading = busy,
        )
        Spacer(Modifier.height(Spacing.xl))
    }
}
