package com.raldarel.app.feature.recovery.ui

import android.net.Uri
import androidx.compose.runtime.State
import com.raldarel.app.AppContainer
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.feature.recovery.data.Destination
import com.raldarel.app.feature.recovery.data.RestoreReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Hands the currently eligible vault copies to the vault callback.
private fun restoreToVault(onVault: (List<Uri>) -> Unit, eligibleVaultCopiesDelegate: State<List<Uri>>) {
    onVault(eligibleVaultCopiesDelegate.value)
}

// Copies the items to the destination, reporting progress and clearing it (null) once done.
internal fun startRestore(
    c: AppContainer, scope: CoroutineScope, items: List<RecoveryResultEntity>, dest: Destination,
    onProgress: (Pair<Int, Int>?) -> Unit, onDone: (RestoreReport) -> Unit,
) {
    // Empty input returns silently, so neither onProgress nor onDone is called.
    if (items.isEmpty()) return
    // Shows zero of the total before the coroutine starts.
    onProgress(0 to items.size)
    scope.launch {
        val r = c.restorer.copyRestore(items, dest) { d, t -> onProgress(d to t) }
        // Progress is cleared before the report is delivered.
        onProgress(null)
        onDone(r)
    }
}
