package com.raldarel.app.feature.recovery.ui

import android.content.Context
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
import com.raldarel.app.core.common.BoundedZipInputStream
import com.raldarel.app.core.common.FileNames
import com.raldarel.app.core.database.RecoveryResultEntity
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.ui.rememberIntentSenderLauncher
import com.raldarel.app.feature.recovery.data.RestoreReport
import com.raldarel.app.LocalAppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RecoveryPreviewScreen(resultId: Long, back: () -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the lookup returns and reloads when resultId changes.
    val r by produceState<RecoveryResultEntity?>(initialValue = null, resultId) {
        value = c.db.recovery().result(resultId)
    }
    val reportState = remember { mutableStateOf<RestoreReport?>(null) }
    var report by reportState
    val busyState = remember { mutableStateOf(false) }

    val untrash = rememberIntentSenderLauncher(onResult = { ok ->
        if (ok) {
            r?.let {
                scope.launch {
                    // Marks the row restored only when the item really left the trash.
                    report = untrashReport(listOf(it), c.restorer.markUntrashed(listOf(it)))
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
    val previewUri = produceState<Uri?>(initialValue = null, res.id) {
        value = if (res.entryPath == null) Uri.parse(res.uri)
        else withContext(Dispatchers.IO) { resolvePreviewUri(ctx, res) }
    }

    MsScreen(title = res.displayName, onBack = back) { pad ->
        recoveryPreviewContent(res, c, untrash, scope, previewUri, reportState, busyState, pad)
    }
}

/** Extracts an archive entry into the cache so it can be shown; null when it cannot be read. */
private fun resolvePreviewUri(ctx: Context, res: RecoveryResultEntity): Uri? = runCatching {
    val dir = java.io.File(ctx.cacheDir, "recovery_preview").apply { mkdirs() }
    val out = java.io.File(dir, "${res.id}_" + FileNames.sanitize(res.displayName, "preview"))
    ctx.contentResolver.openInputStream(Uri.parse(res.uri))?.use { raw ->
        BoundedZipInputStream(raw.buffered()).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: return@runCatching null
                if (e.name == res.entryPath) { out.outputStream().use { zis.copyTo(it) }; break }
            }
        }
    } ?: return@runCatching null
    Uri.fromFile(out)
}.getOrNull()
