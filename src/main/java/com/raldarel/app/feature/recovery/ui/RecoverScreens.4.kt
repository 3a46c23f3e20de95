package com.raldarel.app.feature.recovery.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.media.MediaProbe
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.core.ui.OnResume
import com.raldarel.app.feature.recovery.data.SharedStorageAccess

@Composable
fun RecoveryScanScreen(back: () -> Unit, onResults: (String) -> Unit) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val scanState = container.recoveryScanner.state.collectAsState()

    // Trash and shared-storage scanning start on only from Android 11 (API 30, R); on older
    // versions they start off.
    val includeTrash = rememberSaveable { mutableStateOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) }
    val includeShared = rememberSaveable { mutableStateOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) }
    // Access levels use plain remember because they are read again on every resume and after each
    // permission or broad-access result.
    val sharedGranted = remember { mutableStateOf(SharedStorageAccess.granted()) }
    val audioAccess = remember { mutableStateOf(MediaAccess.audio(context)) }
    val folders = remember { mutableStateListOf<Pair<Uri, String>>() }
    val archives = remember { mutableStateListOf<Pair<Uri, String>>() }
    val access = remember { mutableStateOf(MediaAccess.visual(context)) }

    // Re-check granted access whenever the screen resumes.
    OnResume(remember(context) {
        {
            access.value = MediaAccess.visual(context)
            audioAccess.value = MediaAccess.audio(context)
            sharedGranted.value = SharedStorageAccess.granted()
        }
    })

    val manage = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            onBroadAccessResult(sharedGranted, container, folders, archives, includeShared, includeTrash, access, audioAccess, result)
        },
    )
    val startAfterPermission = remember { mutableStateOf(false) }
    // Refreshes the access levels and starts a scan that was waiting on this permission request.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult = {
            access.value = MediaAccess.visual(context)
            audioAccess.value = MediaAccess.audio(context)
            if (startAfterPermission.value) {
                // Cleared before starting so a later permission result cannot start the same scan
                // a second time.
                startAfterPermission.value = false
                startSelected(container, folders, archives, includeShared, includeTrash, sharedGranted, access, audioAccess)
            }
        },
    )

    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
        onResult = { uri -> onFolderPicked(folders, context, uri) },
    )

    val pickArchive = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                // Falls back to "archive" when the provider gives no display name.
                val name = MediaProbe.displayName(context.contentResolver, uri) ?: "archive"
                archives.add(uri to name)
            }
        },
    )

    LaunchedEffect(scanState.value.finished, scanState.value.scanId) {
        // Keyed on finished and scanId so it runs again for each new scan. The running check stops
        // navigation while a scan is still in progress.
        if (scanState.value.finished && scanState.value.scanId != null && !scanState.value.running) {
            // The id is read before reset() so the results screen gets this scan's id whatever
            // state reset() leaves.
            val id = scanState.value.scanId!!
            container.recoveryScanner.reset()
            onResults(id)
        }
    }

    MsScreen(stringResource(R.string.rec_scan_title), back) { padding ->
        RecoveryScanContent(padding, permissions, includeShared, manage, context, includeTrash, container, scanState, folders, archives, pickFolder, pickArchive, sharedGranted, access, audioAccess, startAfterPermission)
    }
}

/**
 * Back from the all-files access screen: the result code is ignored, access is read again and the
 * scan starts only if shared-storage access is now granted.
 */
private fun onBroadAccessResult(
    sharedGranted: MutableState<Boolean>,
    container: AppContainer,
    folders: SnapshotStateList<Pair<Uri, String>>,
    archives: SnapshotStateList<Pair<Uri, String>>,
    includeShared: MutableState<Boolean>,
    includeTrash: MutableState<Boolean>,
    access: MutableState<AccessLevel>,
    audioAccess: MutableState<AccessLevel>,
    @Suppress("UNUSED_PARAMETER") result: ActivityResult,
) {
    sharedGranted.value = SharedStorageAccess.granted()
    access.value = MediaAccess.visual(container.appContext)
    audioAccess.value = MediaAccess.audio(container.appContext)
    if (sharedGranted.value) startSelected(container, folders, archives, includeShared, includeTrash, sharedGranted, access, audioAccess)
}

/** Keeps read access to a picked folder and adds it once, labelled with the end of its tree id. */
private fun onFolderPicked(folders: SnapshotStateList<Pair<Uri, String>>, context: Context, uri: Uri?) {
    if (uri == null) return
    // A grant that cannot be persisted throws; the folder is still added and can be read while
    // this grant lasts.
    runCatching { context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    val label = uri.lastPathSegment?.substringAfterLast(':')?.takeIf { !it.isBlank() } ?: uri.lastPathSegment ?: "folder"
    if (folders.none { it.first == uri }) folders.add(uri to label)
}
