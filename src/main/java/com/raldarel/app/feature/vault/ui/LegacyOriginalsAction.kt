package com.raldarel.app.feature.vault.ui

import android.content.IntentSender
import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.ui.rememberIntentSenderLauncher
import com.raldarel.app.feature.library.ui.rememberVisualAccess
import com.raldarel.app.feature.vault.data.GalleryOriginalMatch
import com.raldarel.app.feature.vault.data.GalleryOriginalsReport
import com.raldarel.app.feature.vault.data.revalidateGalleryOriginals
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves the gallery originals of recovered encrypted copies to Trash after the user confirms in a dialog.
 * The matches are revalidated in batches, and each batch goes through one system Trash consent; a declined
 * consent or a failure stops the run and reports what was moved so far.
 */
@Composable
fun LegacyOriginalsAction(ids: List<String>, enabled: Boolean, snackbar: SnackbarHostState) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val access = rememberVisualAccess()
    var open by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf<GalleryOriginalsReport?>(null) }
    var failure by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    // The selection this dialog scans, captured when the action is opened so a selection changing behind the
    // open dialog can't retarget the scan.
    var scopeIds by remember { mutableStateOf(emptyList<String>()) }
    var processing by remember { mutableStateOf(false) }
    var queue by remember { mutableStateOf<List<GalleryOriginalMatch>>(emptyList()) }
    var inFlight by remember { mutableStateOf<List<GalleryOriginalMatch>>(emptyList()) }
    var hidden by remember { mutableIntStateOf(0) }
    var skipped by remember { mutableIntStateOf(0) }
    var step by remember { mutableIntStateOf(0) }
    var outcome by remember { mutableStateOf<Boolean?>(null) }
    // The result is stored before `step` is bumped, so the effect keyed on `step` restarts and
    // finds the outcome to handle.
    val consent = rememberIntentSenderLauncher { ok ->
        outcome = ok
        step++
    }

    // Scans the captured selection for gallery originals (no consent needed) when the dialog opens or the
    // access level changes (so access granted from the open dialog scans again), unless a failure is there.
    LaunchedEffect(open, access.level) {
        // Trash consent is only offered on API 30 and above. An existing failure blocks a rescan
        // when only the access level changes. The button clears it, so reopening scans again.
        if (!open || access.level == AccessLevel.NONE || Build.VERSION.SDK_INT < Build.VERSION_CODES.R || failure) return@LaunchedEffect
        scanning = true
        try {
            report = c.vault.findGalleryOriginals(scopeIds)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure = true
        } finally {
            scanning = false
        }
    }

    // Runs on every `step`: handles the system Trash consent result, then sends the next revalidated batch for
    // consent. A declined consent or a failure clears processing.
    LaunchedEffect(step) {
        // This effect also runs on first composition with `step` at 0. It does nothing until the
        // confirm button sets `processing`.
        if (!processing) return@LaunchedEffect
        try {
            outcome?.let { ok ->
                if (!ok) { // declined: stop and report what moved so far
                    queue = emptyList(); inFlight = emptyList(); processing = false; outcome = null
                    snackbar.showSnackbar(ctx.getString(R.string.vault_hide_cancelled, hidden)); return@LaunchedEffect
                }
                // Count only the items of the last batch that are now in Trash.
                inFlight.forEach { m -> if (c.vault.galleryOriginalIsTrashed(m.uri)) hidden++ else skipped++ }
                inFlight = emptyList(); outcome = null
            }
            var sender: IntentSender? = null
            // The loop keeps taking batches until one yields a consent request. A batch that
            // revalidates to nothing is used up in the same pass. For example, 450 queued matches
            // go out as 200, 200 and 50.
            while (queue.isNotEmpty() && sender == null) {
                // Process the queue in batches of 200.
                val chunk = queue.take(200); queue = queue.drop(chunk.size)
                val safe = c.vault.revalidateGalleryOriginals(chunk)
                // Matches dropped by revalidation count as skipped. For example, if 180 of 200 are
                // still valid, 20 are added.
                skipped += chunk.size - safe.size
                if (safe.isEmpty()) continue
                // A null request throws, and the general catch below ends the whole run.
                val s = withContext(Dispatchers.IO) { c.media.trashRequest(safe.map { it.uri }, true) }
                    ?: error("trash unavailable")
                // `inFlight` is set before consent is launched, so the result handler checks
                // exactly this batch.
                inFlight = safe; sender = s
            }
            if (sender != null) consent(sender) else { // everything processed (or all revalidated away this pass)
                processing = false
                snackbar.showSnackbar(ctx.getString(R.string.vault_hide_done, hidden, skipped))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { // logs only the exception type
            Log.w("VaultOriginals", "Hide stopped (${e.javaClass.simpleName})")
            // Both lists are cleared so that a later `step` bump cannot resume a stopped run.
            queue = emptyList(); inFlight = emptyList(); processing = false
            snackbar.showSnackbar(ctx.getString(R.string.vault_hide_failed))
        }
    }

    // The button is disabled while `processing`, so a running queue can't be reseeded.
    MsSecondaryButton(
        stringResource(if (processing) R.string.vault_hide_working else R.string.vault_hide_action),
        {
            // Snapshot the current selection for this scan.
            scopeIds = ids.toList()
            report = null; failure = false; open = true
        },
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        enabled = enabled && !processing && ids.isNotEmpty(),
        icon = Icons.Filled.VisibilityOff,
    )

    if (open) AlertDialog(
        onDismissRequest = { open = false },
        title = { Text(stringResource(R.string.vault_hide_action)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.vault_hide_explain))
                when {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> Text(stringResource(R.string.vault_hide_unsupported))
                    access.level == AccessLevel.NONE -> Text(stringResource(R.string.vault_hide_permission))
                    failure -> Text(stringResource(R.string.vault_hide_failed))
                    // A null report also shows progress, covering the moment before the scan
                    // effect has started.
                    scanning || report == null -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.vault_hide_working))
                    }
                    else -> report?.let { rep ->
                        Text(stringResource(R.string.vault_hide_summary, rep.verified, rep.matches.size, rep.invalid))
                        if (rep.matches.isEmpty()) Text(stringResource(R.string.vault_hide_none))
                        if (access.level == AccessLevel.PARTIAL || rep.inaccessibleSources > 0) {
                            Text(stringResource(R.string.vault_hide_partial))
                            TextButton(onClick = access.request) { Text(stringResource(R.string.vault_hide_grant)) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && access.level == AccessLevel.NONE) {
                TextButton(onClick = access.request) { Text(stringResource(R.string.vault_hide_grant)) }
            } else if (!scanning && !report?.matches.isNullOrEmpty()) {
                // This seeds the queue, resets the counters and clears `outcome`, so the first
                // pass sends a batch instead of handling a stale result. The `step++` starts the
                // effect.
                TextButton(onClick = {
                    queue = report!!.matches; inFlight = emptyList(); hidden = 0; skipped = 0; outcome = null
                    processing = true; open = false; step++
                }) { Text(stringResource(R.string.vault_hide_confirm)) }
            }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.action_cancel)) } },
    )
}
