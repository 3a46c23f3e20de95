/*
 * Composable helpers shared by the library screens: permission state for visual or audio media, a
 * banner chosen from that state, and a confirm-then-delete flow. rememberVisualAccess keeps an
 * AccessLevel in Compose state, refreshes it after the permission request returns and on resume,
 * and hands AccessBanner a request callback. rememberDeleteFlow is driven by the lambda wrapped in
 * DeleteFlow. A non-empty list shows the dialog, and confirming moves the items to pending. The
 * deletion then goes through the system consent launcher or a direct delete, and record finally
 * stores the operation and calls onDone.
 */
package com.raldarel.app.feature.library.ui

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.ConfirmDialog
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaStoreRepository.DeleteOutcome
import com.raldarel.app.core.ui.OnResume
import com.raldarel.app.core.ui.rememberIntentSenderLauncher
import kotlinx.coroutines.launch

/** Subscribes to the visual (or audio) media permission state in MediaAccess. */
@Composable
fun rememberVisualAccess(audio: Boolean = false, onChange: () -> Unit = {}): VisualAccessState {
    val ctx = LocalContext.current
    // Read once on first composition; later updates come only from the permission result callback
    // or a resume check.
    var level by remember { mutableStateOf(if (audio) MediaAccess.audio(ctx) else MediaAccess.visual(ctx)) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The level is re-read through MediaAccess rather than taken from the result map, and
        // onChange fires after every result even when the level did not change.
        level = if (audio) MediaAccess.audio(ctx) else MediaAccess.visual(ctx)
        onChange()
    }
    OnResume {
        val now = if (audio) MediaAccess.audio(ctx) else MediaAccess.visual(ctx)
        // Only a real change fires onChange, for example when access was revoked in system
        // settings and the user comes back to the app.
        if (now != level) {
            level = now
            onChange()
        }
    }
    // The request lambda asks for the audio or visual permission set matching the same flag used
    // for the checks.
    return VisualAccessState(level) {
        launcher.launch(if (audio) MediaAccess.audioPermissions() else MediaAccess.visualPermissions())
    }
}

/**
 * The access banner, if needed: a full empty state without access, an info banner on
 * partial access, nothing on full access.
 */
@Composable
fun AccessBanner(access: VisualAccessState) {
    when (access.level) {
        AccessLevel.FULL -> Unit
        AccessLevel.PARTIAL -> InfoBanner(
            stringResource(R.string.lib_access_partial),
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            kind = BannerKind.INFO,
            actionLabel = stringResource(R.string.lib_access_manage),
            onAction = access.request,
        )
        AccessLevel.NONE -> Column {
            EmptyState(
                icon = Icons.Filled.PhotoLibrary,
                title = stringResource(R.string.lib_access_title),
                body = stringResource(R.string.lib_access_body),
                actionLabel = stringResource(R.string.lib_access_allow),
                onAction = access.request,
            )
        }
    }
}

/**
 * Shared delete flow: delete request → (Android 11+) explicit consent through the system dialog.
 * Records a DELETE operation when something was deleted and reports the deleted count.
 */
@Composable
fun rememberDeleteFlow(onDone: (Int) -> Unit): DeleteFlow {
    val c = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // toDelete drives the confirm dialog, while pending keeps the confirmed items for the rest of
    // the flow so record and the consent callback can read them.
    var toDelete by remember { mutableStateOf(emptyList<MediaItem>()) }
    var pending by remember { mutableStateOf(emptyList<MediaItem>()) }

    // A count of zero skips the insert but still reaches onDone, and onDone runs right away
    // without waiting for the launched insert. The bytes value sums the whole pending list
    // whatever n is, so a Done of 2 out of 3 items still stores the size of all three.
    val record: (Int) -> Unit = { n ->
        scope.launch {
            if (n > 0) {
                c.db.operations().insert(
                    OperationEntity(
                        type = OperationType.DELETE,
                        title = "",
                        successCount = n,
                        bytes = pending.sumOf { it.size },
                        timestamp = System.currentTimeMillis(),
                    ),
                )
            }
        }
        onDone(n)
    }
    // lateinit breaks the cycle: the consent callback calls deleteDirect, which is assigned below
    // and itself uses consentLauncher.
    lateinit var deleteDirect: () -> Unit
    // From Android 11 an accepted consent has the system trash every pending item; on Android 10
    // the consent only grants access, so the direct delete runs again. A refusal counts as 0.
    val consentLauncher = rememberIntentSenderLauncher { ok ->
        if (ok && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) deleteDirect() else record(if (ok) pending.size else 0)
    }
    // No consent request available: delete directly; a failure counts as nothing deleted.
    deleteDirect = {
        scope.launch {
            // A NeedsConsent outcome goes to the same consent launcher, whose callback decides
            // whether this direct path runs again.
            runCatching { c.media.deleteLegacy(uriList(pending)) }
                .onSuccess {
                    when (it) {
                        is DeleteOutcome.NeedsConsent -> consentLauncher(it.sender)
                        is DeleteOutcome.Done -> record(it.deleted)
                    }
                }
                .onFailure { record(0) }
        }
    }

    // The dialog stays while toDelete is non-empty; confirming or dismissing clears it, which
    // removes the dialog on the next composition.
    if (toDelete.isNotEmpty()) {
        val count = toDelete.size
        // From Android 11 the body and action describe moving to trash; below that they say the
        // delete is permanent. Both show the summed size of the selected items.
        val body = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            stringResource(R.string.lib_delete_body_trash, Formatters.bytes(toDelete.sumOf { it.size }))
        } else {
            stringResource(R.string.lib_delete_body_permanent, Formatters.bytes(toDelete.sumOf { it.size }))
        }
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            stringResource(R.string.lib_move_to_trash)
        } else {
            stringResource(R.string.action_delete_permanently)
        }
        // onConfirm hands the items to pending before any deletion starts; a non-null trashRequest
        // result opens the system dialog, otherwise the direct delete runs.
        ConfirmDialog(
            title = pluralStringResource(R.plurals.lib_delete_title, count, count),
            body = body,
            confirmLabel = action,
            onConfirm = {
                val items = toDelete
                toDelete = emptyList()
                pending = items
                val consent = c.media.trashRequest(uriList(items), trash = true)
                if (consent != null) consentLauncher(consent) else deleteDirect()
            },
            onDismiss = { toDelete = emptyList() },
            destructive = true,
        )
    }
    // Remembered once; the wrapped lambda writes toDelete through the captured state, so passing
    // it items opens the dialog.
    return remember { DeleteFlow { toDelete = it } }
}

/**
 * Keeps the item order, so each URI sits at the same index as its item.
 */
fun uriList(items: List<MediaItem>): List<Uri> = items.map { it.uri }

/**
 * Checks only the MIME prefix: video/mp4 counts as video, image/gif does not.
 */
fun isVideo(m: MediaItem): Boolean = m.mime.startsWith("video/")
