package com.raldarel.app.feature.recovery.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.database.TrashEntity
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.ui.rememberIntentSenderLauncher
import com.raldarel.app.feature.recovery.data.RestoreReport
import com.raldarel.app.localAppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RecoveryPreviewScreen(resultId: Long, back: () -> Unit) {
    val c = localAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the lookup returns and reloads when resultId changes.
    val r by produceState<RecoveryResultEntity?>(initialValue = null, resultId) {
        value = c.db.recovery().result(resultId)
    }
    var report by remember { mutableStateOf<RestoreReport?>(null) }
    var busy by remember { mutableStateOf(false) }

    val untrash = rememberIntentSenderLauncher(onResult = { ok ->
        if (ok) {
            r?.let {
                scope.launch {
                    val vault = c.vault
                    // Throws inside the launched coroutine when there is no vault or restore, so
                    // no report or status is written.
                    val restore = vault?.restore ?: error("No vault at this address.")
                    report = restore.untrashAll(listOf(untrashedEntry(it)))
                    // Runs only after untrashAll returns, so the row is marked RECOVERED only once
                    // the restore has finished.
                    c.db.recovery().setStatus(listOf(it.id), RecoveryResultEntity.RECOVERED)
                    // Pauses 500 ms after the report is set and the status saved, before leaving
                    // the screen.
                    delay(500)
                    back()
                }
            }
        }
    })

    // Local copy, because the delegated state property `r` cannot be smart-cast to non-null.
    val res = r
    if (res == null) {
        MsScreen(title = stringResource(R.string.rec_preview), onBack = back) {}
        // Shows an empty screen while the row loads, or if no row comes back.
        return
    }

    // Entries without a stored copy are previewed straight from their original uri.
    val previewUri by produceState<Uri?>(initialValue = null, res.id) {
        value = if (res.entryPath == null) Uri.parse(res.uri)
        else withContext(Dispatchers.IO) { resolvePreviewUri(ctx, res) }
    }

    MsScreen(title = res.displayName, onBack = back) { pad ->
        RecoveryPreviewContent(res, c, untrash, scope, previewUri, report, busy, { busy = it }, pad)
    }
}

/** A trash row for the preview copy, used to untrash it. */
private fun untrashedEntry(r: RecoveryResultEntity): TrashEntity =
    TrashEntity(
        originalPath = r.relativePath ?: "",
        storedName = r.entryPath!!,
        displayName = r.displayName,
        mimeType = r.mimeType,
        size = r.size,
    )
