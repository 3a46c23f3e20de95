package com.raldarel.app.feature.recovery.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.Integrity
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.designsystem.IconBadge
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.core.ui.MediaThumb

/**
 * Selection is shown twice: an accent-tinted background and a trailing check icon.
 */
@Composable
internal fun ResultRow(entity: RecoveryResultEntity, selected: Boolean, modifier: Modifier) {
    // The same colour tints the non-preview icon and the evidence pill, so both match.
    val (label, color) = evidenceLabel(entity.evidence)
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Ms.colors.accent.copy(alpha = 0.12f) else Ms.colors.card)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only image and video MIME types get a preview. Any other type gets a generic file icon
        // tinted with the evidence colour.
        val isDecodable = entity.mimeType.startsWith("image/") || entity.mimeType.startsWith("video/")
        if (!isDecodable) {
            Icon(Icons.Filled.InsertDriveFile, null, Modifier.size(48.dp), tint = color)
        } else if (entity.entryPath != null || entity.evidence == RecoveryEvidence.ENCRYPTED_BACKUP) {
            // Archive entries and encrypted backups have no directly decodable URI, so show a badge instead
            val icon = if (entity.evidence == RecoveryEvidence.ENCRYPTED_BACKUP) Icons.Filled.Shield else Icons.Filled.Archive
            IconBadge(icon, color, size = 56.dp)
        } else {
            MediaThumb(
                uri = Uri.parse(entity.uri),
                isVideo = entity.mimeType.startsWith("video/"),
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)),
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column the leftover width, so a long name ellipsizes instead of
        // pushing the check icon off the row.
        Column(Modifier.weight(1f)) {
            Text(entity.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Ms.type.bodyLarge)
            // Parts with no data are dropped rather than shown as zero, e.g. size, "1920×1080" and
            // a date joined by " · ". Only width is checked, so a positive width with zero height
            // still shows "1920×0".
            Text(
                listOfNotNull(
                    Formatters.bytes(entity.size),
                    entity.width.takeIf { it > 0 }?.let { "$it×${entity.height}" },
                    entity.modifiedAt.takeIf { it > 0 }?.let(Formatters::date),
                ).joinToString(" · "),
                style = Ms.type.bodySmall,
                color = Ms.colors.textSecondary,
            )
            Row {
                StatusPill(label, color)
                // The corrupt pill appears beside the evidence pill, never instead of it.
                if (entity.integrity == Integrity.CORRUPT) {
                    Spacer(Modifier.width(6.dp))
                    StatusPill(stringResource(R.string.rec_corrupt), Ms.colors.error)
                }
            }
        }
        if (selected) Icon(Icons.Filled.CheckCircle, null, tint = Ms.colors.accent)
    }
}
