package com.raldarel.app.feature.recovery.data

import android.net.Uri

/** A place the recovery scan looks in, as chosen on the scan screen. */
sealed interface RecoverySource {
    data object SharedStorage : RecoverySource
    data object SystemTrash : RecoverySource
    data class Folder(val uri: Uri, val label: String) : RecoverySource
    data class Archive(val uri: Uri, val label: String) : RecoverySource
}
