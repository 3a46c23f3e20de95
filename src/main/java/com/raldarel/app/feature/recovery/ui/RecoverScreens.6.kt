package com.raldarel.app.feature.recovery.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.ProgressRing
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.feature.recovery.data.RecoverySource
import com.raldarel.app.feature.recovery.data.ScanError
import com.raldarel.app.feature.recovery.data.ScanState

/**
 * All state is hoisted into the parameters. The screen shows progress while a scan runs and the
 * source picker otherwise.
 */
@Composable
internal fun RecoveryScanContent(
    pad: PaddingValues,
    perm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    shared: MutableState<Boolean>,
    broadAccess: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context, trash: MutableState<Boolean>, c: AppContainer, state: State<ScanState>,
    folders: SnapshotStateList<Pair<Uri, String>>,
    archives: SnapshotStateList<Pair<Uri, String>>,
    tree: ManagedActivityResultLauncher<Uri?, Uri?>, zip: ManagedActivityResultLauncher<Array<String>, Uri?>,
    sharedAccess: MutableState<Boolean>, access: MutableState<AccessLevel>,
    audioAccess: MutableState<AccessLevel>, startAfterPermission: MutableState<Boolean>,
) {
    // The scaffold padding sits outside the scroll so the viewport stays inset. The gutter sits
    // inside the scroll and moves with the content.
    Column(
        Modifier
            .padding(pad)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter),
    ) {
        // The state is read once so that the branch choice and progress figures come from one
        // snapshot.
        val scanNow = state.value
        if (scanNow.running) {
            // Progress screen
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = Spacing.l),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val total = scanNow.total
                // Determinate progress only when the total is known and no extra sources are selected
                val progress = total?.takeIf { it > 0 && !shared.value && folders.isEmpty() && archives.isEmpty() }?.let {
                    scanNow.examined.toFloat() / it
                }
                ProgressRing(progress, size = 160.dp, strokeWidth = 14.dp) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("${scanNow.found}", style = Ms.type.displayLarge)
                        Text(stringResource(R.string.rec_found), style = Ms.type.bodySmall, color = Ms.colors.textSecondary)
                    }
                }
                Spacer(Modifier.height(Spacing.m))
                // examined is both the plural quantity and the format argument.
                Text(
                    pluralStringResource(R.plurals.rec_examined, scanNow.examined, scanNow.examined),
                    style = Ms.type.bodyLarge,
                )
                // The value "trash" is replaced by its localized label. Any other value is shown
                // as is, cut to one line.
                scanNow.current?.let {
                    Text(
                        if (it == "trash") stringResource(R.string.rec_src_trash) else it,
                        color = Ms.colors.textSecondary,
                        style = Ms.type.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (scanNow.paused) StatusPill(stringResource(R.string.dl_status_paused), Ms.colors.warning, Modifier.padding(top = 8.dp))
                Spacer(Modifier.height(Spacing.l))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    MsSecondaryButton(
                        stringResource(if (scanNow.paused) R.string.action_resume else R.string.action_pause),
                        onClick = { pauseOrResume(c, state) },
                        modifier = Modifier.weight(1f),
                    )
                    MsSecondaryButton(
                        stringResource(R.string.rec_stop),
                        onClick = { c.recoveryScanner.cancel() },
                        modifier = Modifier.weight(1f),
                        isDestructive = true,
                    )
                }
                Text(
                    stringResource(R.string.rec_progress_note) + "\n" + stringResource(R.string.rec_background_active),
                    modifier = Modifier.padding(top = Spacing.m),
                    color = Ms.colors.textSecondary,
                    style = Ms.type.bodySmall,
                )
            }
        } else {
            // Source choice
            Text(
                stringResource(R.string.rec_scan_choose),
                color = Ms.colors.textSecondary,
                style = Ms.type.bodyMedium,
            )
            GroupedSection(stringResource(R.string.rec_sources), rows = buildList {
                add {
                    MsRow(
                        stringResource(R.string.rec_shared_title),
                        stringResource(R.string.rec_shared_sub),
                        icon = Icons.Filled.FolderOpen,
                        showChevron = false,
                        trailing = {
                            Checkbox(
                                checked = shared.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
                                onCheckedChange = { shared.value = it },
                                enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
                            )
                        },
                    )
                }
                add {
                    MsRow(
                        stringResource(R.string.rec_src_trash),
                        stringResource(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) R.string.rec_src_trash_sub else R.string.rec_src_trash_unsupported),
                        icon = Icons.Filled.RestoreFromTrash,
                        showChevron = false,
                        trailing = {
                            Checkbox(
                                checked = trash.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
                                onCheckedChange = { trash.value = it },
                                enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
                            )
                        },
                    )
                }
                folders.forEach { p ->
                    add {
                        MsRow(p.second, stringResource(R.string.rec_src_folder),
                            icon = Icons.Filled.FolderOpen, tint = Ms.colors.lavender,
                            showChevron = false,
                            trailing = { TextButton(onClick = { folders.remove(p) }) { Text(recoveryRemoveFolderLabel()) } },)
                    }
                }
                archives.forEach { p ->
                    add {
                        MsRow(p.second, stringResource(R.string.rec_src_archive),
                            icon = Icons.Filled.Archive, tint = Ms.colors.warning,
                            showChevron = false,
                            trailing = { TextButton(onClick = { archives.remove(p) }) { Text(recoveryRemoveArchiveLabel()) } },)
                    }
                }
                add {
                    MsRow(stringResource(R.string.rec_add_folder), stringResource(R.string.rec_add_folder_sub),
                        icon = Icons.Filled.CreateNewFolder,
                        onClick = { tree.launch(null) },
                        )
                }
                add {
                    MsRow(stringResource(R.string.rec_add_archive), null,
                        icon = Icons.Filled.Archive,
                        onClick = {
                            zip.launch(arrayOf(
                                "application/zip",
                                "application/x-zip-compressed",
                                "application/octet-stream",
                            ))
                        },
                        )
                }
            },)
            // This uses the same condition that switches the primary button label to the
            // grant-and-scan text.
            if (shared.value && !sharedAccess.value) {
                InfoBanner(stringResource(R.string.rec_shared_permission), Modifier.padding(top = 8.dp), kind = BannerKind.INFO)
            }
            // The warning shows only on Android 11 and later, and only when both visual and audio
            // access are NONE. The partial-access banner below has no SDK check.
            if (trash.value && !sharedAccess.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                access.value == AccessLevel.NONE && audioAccess.value == AccessLevel.NONE
            ) {
                InfoBanner(
                    stringResource(R.string.rec_trash_needs_permission),
                    modifier = Modifier.padding(top = 8.dp),
                    kind = BannerKind.WARNING,
                    actionLabel = stringResource(R.string.action_allow),
                    onAction = {
                        perm.launch((MediaAccess.visualPermissions() + MediaAccess.audioPermissions()).distinct().toTypedArray())
                    },
                )
            } else if (trash.value && !sharedAccess.value && access.value == AccessLevel.PARTIAL) {
                InfoBanner(
                    stringResource(R.string.rec_trash_partial),
                    modifier = Modifier.padding(top = 8.dp),
                    kind = BannerKind.INFO,
                    actionLabel = stringResource(R.string.action_allow),
                    onAction = {
                        perm.launch((MediaAccess.visualPermissions() + MediaAccess.audioPermissions()).distinct().toTypedArray())
                    },
                )
            }
            // Each error kind is shown once, however many times the scanner recorded it. The when
            // is used as a value, so it must cover every ScanError case.
            state.value.errors.distinct().forEach {
                InfoBanner(
                    stringResource(
                        when (it) {
                            ScanError.TRASH_NEEDS_ANDROID_11 -> R.string.rec_src_trash_unsupported
                            ScanError.TRASH_PERMISSION -> R.string.rec_trash_needs_permission
                            ScanError.FOLDER_ACCESS_LOST -> R.string.rec_err_folder
                            ScanError.ARCHIVE_UNREADABLE -> R.string.rec_err_archive
                            ScanError.SOURCE_UNAVAILABLE -> R.string.rec_err_source
                            ScanError.SHARED_ACCESS_REQUIRED -> R.string.rec_shared_permission
                            ScanError.SCAN_LIMIT -> R.string.rec_scan_limit
                        }
                    ),
                    modifier = Modifier.padding(top = 8.dp),
                    kind = BannerKind.WARNING,
                )
            }
            Spacer(Modifier.height(Spacing.l))
            // This is recomputed on each recomposition. Below Android 11 the button stays disabled
            // until a folder or archive is added, since shared storage and trash are never
            // selected there.
            val selected = selectedSources(folders, archives, shared, trash)
            MsPrimaryButton(
                stringResource(if (shared.value && !sharedAccess.value) R.string.rec_grant_scan else R.string.rec_start_scan),
                onClick = {
                    startScan(
                        ctx, trash, shared, broadAccess, perm, c, folders, archives,
                        sharedAccess, accessLevel = access, audioAccess = audioAccess, startAfterPermission,
                    )
                },
                enabled = selected.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Search,
            )
            Text(
                stringResource(R.string.rec_scan_privacy),
                modifier = Modifier.padding(vertical = Spacing.m),
                color = Ms.colors.textSecondary,
                style = Ms.type.bodySmall,
            )
        }
    }
}

/**
 * Sources are built in a fixed order: shared storage, trash, folders, then archives. Shared
 * storage and trash are left out below Android 11 even when ticked.
 */
private fun selectedSources(
    folders: List<Pair<Uri, String>>,
    archives: List<Pair<Uri, String>>,
    shared: MutableState<Boolean>,
    trash: MutableState<Boolean>,
): List<RecoverySource> = buildList {
    if (shared.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(RecoverySource.SharedStorage)
    if (trash.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(RecoverySource.SystemTrash)
    folders.forEach { add(RecoverySource.Folder(it.first, it.second)) }
    archives.forEach { add(RecoverySource.Archive(it.first, it.second)) }
}

/** Starts a scan over the ticked sources; media access tells the scanner it may read the trash. */
internal fun startSelected(
    c: AppContainer,
    folders: List<Pair<Uri, String>>,
    archives: List<Pair<Uri, String>>,
    shared: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    sharedAccess: MutableState<Boolean>,
    access: MutableState<AccessLevel>,
    audioAccess: MutableState<AccessLevel>,
) {
    c.recoveryScanner.start(
        selectedSources(folders, archives, shared, trash),
        sharedAccess.value || access.value != AccessLevel.NONE || audioAccess.value != AccessLevel.NONE,
    )
}

/**
 * The state passed in as trashGranted is the same one the screen reads as sharedAccess. It is
 * cleared whenever the all-files grant screen is launched.
 */
private fun startScan(
    ctx: Context,
    trash: MutableState<Boolean>,
    shared: MutableState<Boolean>,
    broadAccess: ManagedActivityResultLauncher<Intent, ActivityResult>,
    perm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    c: AppContainer,
    folders: List<Pair<Uri, String>>,
    archives: List<Pair<Uri, String>>,
    trashGranted: MutableState<Boolean>,
    accessLevel: MutableState<AccessLevel>,
    audioAccess: MutableState<AccessLevel>,
    startAfterPermission: MutableState<Boolean>,
) {
    // Runs one of three steps. It asks for all-files access when shared storage is wanted, asks
    // for media permissions when trash is wanted and no media access exists, and otherwise scans
    // with the current access.
    val startScanForSelectedSources = {
        val wantsTrash = trash.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val wantsShared = shared.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val hasAnyMediaAccess = accessLevel.value != AccessLevel.NONE ||
            audioAccess.value != AccessLevel.NONE
        if (wantsShared && !MediaAccess.isAllFilesGranted(ctx)) {
            trashGranted.value = false
            startAfterPermission.value = true
            broadAccess.launch(MediaAccess.intentForGrantingAllFilesAccess(ctx.packageName))
        } else if (wantsTrash && (!trashGranted.value || !MediaAccess.isAllFilesGranted(ctx)) &&
            accessLevel.value != AccessLevel.FULL &&
            !hasAnyMediaAccess
        ) {
            startAfterPermission.value = true
            perm.launch((MediaAccess.visualPermissions() + MediaAccess.audioPermissions()).distinct().toTypedArray())
        } else {
            // Scans with the current grants; selectedSources leaves shared storage and trash out
            // below Android 11.
            startSelected(c, folders, archives, shared, trash, trashGranted, accessLevel, audioAccess)
        }
    }
    // On Android 11 and later, any scan without all-files access first sends the user to the grant
    // screen, whatever sources are ticked. The shared-access flag is cleared and
    // startAfterPermission is set so the scan can resume once the user returns.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !MediaAccess.isAllFilesGranted(ctx)) {
        trashGranted.value = false
        startAfterPermission.value = true
        broadAccess.launch(MediaAccess.intentForGrantingAllFilesAccess(ctx.packageName))
    } else if (shared.value && !trashGranted.value) {
        startScanForSelectedSources()
    } else if (trash.value && !trashGranted.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        accessLevel.value != AccessLevel.FULL &&
        !(accessLevel.value != AccessLevel.NONE || audioAccess.value != AccessLevel.NONE)
    ) {
        startAfterPermission.value = true
        perm.launch((MediaAccess.visualPermissions() + MediaAccess.audioPermissions()).distinct().toTypedArray())
    } else {
        startScanForSelectedSources()
    }
}

@Composable
private fun recoveryRemoveFolderLabel(): String = "✕"

@Composable
private fun recoveryRemoveArchiveLabel(): String = "✕"

private fun pauseOrResume(c: AppContainer, state: State<ScanState>) {
    when {
        // Paused is checked before running, so a paused scan resumes rather than pausing again.
        // Nothing happens when no scan is running.
        state.value.paused -> c.recoveryScanner.resume()
        state.value.running -> c.recoveryScanner.pause()
        else -> Unit
    }
}
