package com.raldarel.app.feature.recovery.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.raldarel.app.R
import com.raldarel.app.core.database.Integrity
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.ui.MediaThumb

// Square tile for one recovery result: thumbnail or type icon, evidence label,
// corrupt and restored badges, and a border and check mark when selected.
@Composable
internal fun ResultTile(r: RecoveryResultEntity, selected: Boolean, modifier: Modifier) {
    // The label is also read out through the tile's contentDescription.
    val (label, color) = evidenceLabel(r.evidence)
    val corrupt = r.integrity == Integrity.CORRUPT
    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .then(if (selected) Modifier.border(3.dp, Ms.colors.accent, RoundedCornerShape(14.dp)) else Modifier)
            .semantics { contentDescription = "${r.displayName}, $label" },
        contentAlignment = Alignment.TopStart,
    ) {
        // This only checks the MIME prefix. Every other type falls through to the generic file
        // icon.
        val isImageLike = r.mimeType.startsWith("image/") || r.mimeType.startsWith("video/")
        // Media that has an entry path or comes from an encrypted backup gets a placeholder instead of a thumbnail
        if (isImageLike && (r.entryPath != null || r.evidence == RecoveryEvidence.ENCRYPTED_BACKUP)) {
            // Encrypted-backup media gets a shield. Any other media with an entry path gets an
            // archive icon.
            val enc = r.evidence == RecoveryEvidence.ENCRYPTED_BACKUP
            Box(Modifier.fillMaxSize().background(Ms.colors.divider), contentAlignment = Alignment.Center) {
                Icon(if (enc) Icons.Filled.Shield else Icons.Filled.Archive, null, tint = color)
            }
        } else if (isImageLike) {
            // This is reached only when entryPath is null and the evidence is not
            // ENCRYPTED_BACKUP. The boolean tells MediaThumb whether the item is a video.
            MediaThumb(Uri.parse(r.uri), r.mimeType.startsWith("video/"), Modifier.fillMaxSize())
        } else {
            Icon(Icons.Filled.InsertDriveFile, null, tint = color, modifier = Modifier.size(48.dp))
        }
        Text(
            label,
            style = Ms.type.labelSmall,
            color = Color.White,
            maxLines = 1,
            modifier = Modifier.align(Alignment.BottomStart).padding(4.dp).clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.85f)).padding(horizontal = 5.dp, vertical = 1.dp),
        )
        // The "!" badge and the restored badge share the top-start corner with the same padding.
        // The restored icon is drawn later, so it covers the "!" when a result is both corrupt and
        // restored.
        if (corrupt) {
            Text(
                "!",
                color = Color.White,
                modifier = Modifier.align(Alignment.TopStart).padding(4.dp).clip(RoundedCornerShape(50)).background(Ms.colors.error).padding(horizontal = 7.dp),
            )
        }
        if (r.restoredUri != null) {
            Icon(
                Icons.Filled.CheckCircle,
                stringResource(R.string.rec_restored_badge),
                tint = Ms.colors.success,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .background(Color.White, RoundedCornerShape(50)),
            )
        }
        // The selection mark sits at top-end, clear of the top-start badges.
        if (selected) {
            Icon(Icons.Filled.CheckCircle, null, tint = Ms.colors.accent, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).background(Color.White, RoundedCornerShape(50)))
        }
    }
}
