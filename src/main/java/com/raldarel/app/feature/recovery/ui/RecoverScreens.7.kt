package com.raldarel.app.feature.recovery.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoveryEvidence
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.feature.recovery.data.ScanState

/**
 * Reads the paused flag at the moment of the tap, so each call flips the scanner to the opposite
 * of its current state.
 */
private fun recoveryScanPauseToggle(c: AppContainer, state: State<ScanState>) {
    if (recoveryScanState(state).paused) c.recoveryScanner.resume() else c.recoveryScanner.pause()
}

private fun recoveryScanStartOrRequest(
    c: AppContainer,
    folders: SnapshotStateList<Pair<Uri, String>>,
    archives: SnapshotStateList<Pair<Uri, String>>,
    shared: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    sharedAccess: MutableState<Boolean>,
    access: MutableState<AccessLevel>,
    audioAccess: MutableState<AccessLevel>,
    startAfterPermission: MutableState<Boolean>,
    context: Context,
    broadAccessLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // Branch order matters: a shared-storage selection without shared access opens settings first,
    // even when trash is also selected.
    when {
        // Below Android R this branch is skipped and the request falls through to the later
        // branches.
        isSharedSelected(shared) && !isSharedAccessGranted(sharedAccess) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
            runCatching {
                // This branch only opens settings. It neither starts the scan nor sets
                // startAfterPermission.
                broadAccessLauncher.launch(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")),
                )
            }.onFailure {
                // Fall back to the general all-files access screen when the app-specific one cannot be opened.
                broadAccessLauncher.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        // Runtime permissions are requested only when neither visual nor audio media access
        // exists. Any partial level skips straight to the scan.
        isTrashSelected(trash) && !isSharedAccessGranted(sharedAccess) && accessLevel(access) == AccessLevel.NONE && audioAccessLevel(audioAccess) == AccessLevel.NONE -> {
            // Set before launching so the permission result can start the scan.
            setStartAfterPermission(startAfterPermission, true)
            // distinct() keeps a permission that appears in both lists from being requested twice.
            permissionLauncher.launch((MediaAccess.visualPermissions() + MediaAccess.audioPermissions()).distinct().toTypedArray())
        }
        else -> startSelected(c, folders, archives, shared, trash, sharedAccess, access, audioAccess)
    }
}

@Composable
fun evidenceLabel(e: RecoveryEvidence): Pair<String, androidx.compose.ui.graphics.Color> = when (e) {
    RecoveryEvidence.TRASHED_BY_SYSTEM -> stringResource(R.string.ev_trashed) to Ms.colors.accent
    RecoveryEvidence.HIDDEN_OR_CACHE_COPY -> stringResource(R.string.ev_hidden) to Ms.colors.lavender
    RecoveryEvidence.THUMBNAIL_COPY -> stringResource(R.string.ev_thumbnail) to Ms.colors.warning
    RecoveryEvidence.ARCHIVED_COPY -> stringResource(R.string.ev_archive) to Ms.colors.warning
    RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE -> stringResource(R.string.ev_ordinary) to Ms.colors.textSecondary
    RecoveryEvidence.VAULT_DELETED -> stringResource(R.string.ev_vault) to Ms.colors.security
    RecoveryEvidence.ENCRYPTED_BACKUP -> stringResource(R.string.ev_backup) to Ms.colors.security
}

@Composable
fun evidenceExplanation(e: RecoveryEvidence): String = stringResource(when (e) {
    RecoveryEvidence.TRASHED_BY_SYSTEM -> R.string.ev_trashed_explain
    RecoveryEvidence.HIDDEN_OR_CACHE_COPY -> R.string.ev_hidden_explain
    RecoveryEvidence.THUMBNAIL_COPY -> R.string.ev_thumbnail_explain
    RecoveryEvidence.ARCHIVED_COPY -> R.string.ev_archive_explain
    RecoveryEvidence.ORDINARY_ACCESSIBLE_FILE -> R.string.ev_ordinary_explain
    RecoveryEvidence.VAULT_DELETED -> R.string.ev_vault_explain
    RecoveryEvidence.ENCRYPTED_BACKUP -> R.string.ev_backup_explain
})

/** Readers and writers of the scan screen's state holders, named for what each holds. */
private fun recoveryScanState(state: State<ScanState>): ScanState = state.value
private fun isSharedSelected(shared: MutableState<Boolean>): Boolean = shared.value
private fun isSharedAccessGranted(sharedAccess: MutableState<Boolean>): Boolean = sharedAccess.value
private fun isTrashSelected(trash: MutableState<Boolean>): Boolean = trash.value
private fun accessLevel(access: MutableState<AccessLevel>): AccessLevel = access.value
private fun audioAccessLevel(audioAccess: MutableState<AccessLevel>): AccessLevel = audioAccess.value
private fun setStartAfterPermission(state: MutableState<Boolean>, value: Boolean) { state.value = value }
