package com.raldarel.app.feature.recovery.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.raldarel.app.AppContainer
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.feature.recovery.data.RecoverySource
import com.raldarel.app.feature.recovery.data.SharedStorageAccess

@Composable
fun RecoveryScanScreen(c: AppContainer, onBack: () -> Unit) {
    val state by c.recoveryScanner.state.collectAsState()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val folders = remember { androidx.compose.runtime.mutableStateListOf<Pair<Uri, String>>() }
    val archives = remember { androidx.compose.runtime.mutableStateListOf<Pair<Uri, String>>() }
    // Deleted sources the user can include or skip.
    var trash by remember { mutableStateOf(true) }
    var shared by remember { mutableStateOf(true) }
    // Whether "all files" access to shared storage is granted.
    var sharedAccess by remember { mutableStateOf(SharedStorageAccess.granted()) }
    var audioAccess by remember { mutableStateOf(MediaAccess.audio(ctx)) }
    var access by remember { mutableStateOf(MediaAccess.visual(ctx)) }

    // Trash and shared storage are only offered from API 30 on.
    fun selectedSources(): List<RecoverySource> = buildList {
        if (shared && Build.VERSION.SDK_INT >= 30) {
            add(RecoverySource.SharedStorage)
        }
        if (trash && Build.VERSION.SDK_INT >= 30) {
            add(RecoverySource.SystemTrash)
        }
        for (pair in folders) {
            add(RecoverySource.Folder(pair.first, pair.second))
        }
        for (pair in archives) {
            add(RecoverySource.Archive(pair.first, pair.second))
        }
    }

    // The second argument tells the scanner whether any storage or media access is available.
    fun startSelected() {
        c.recoveryScanner.start(
            selectedSources(),
            sharedAccess || access != AccessLevel.NONE || audioAccess != AccessLevel.NONE,
        )
    }

    val sharedAccessLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        ) {
            // The result code is ignored; access is re-read from the system when the settings
            // screen closes, and the scan starts only if access is now granted.
            sharedAccess = SharedStorageAccess.granted()
            if (sharedAccess) {
                startSelected()
            }
        }
    // Resume a scan automatically once the user comes back with access granted.
    var startAfterPermission by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever the scanner state changes, re-reading both
    // access levels each time.
    androidx.compose.runtime.LaunchedEffect(state) {
        access = MediaAccess.visual(ctx)
        audioAccess = MediaAccess.audio(ctx)
        if (startAfterPermission && (
                sharedAccess ||
                    audioAccess != AccessLevel.NONE ||
                    access != AccessLevel.NONE
                )
        ) {
            // Cleared before starting so that the state change caused by the new scan does not
            // start it a second time.
            startAfterPermission = false
            startSelected()
        }
    }
    val pickFolder =
        androidx.activity.compose.rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(),
        ) { uri ->
            if (uri != null) {
                // A grant that cannot be persisted throws; the folder is still added and can be
                // read while this grant lasts.
                runCatching {
                    ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Prefer the part of the tree id after the volume prefix as the label.
                val label =
                    uri.lastPathSegment?.substringAfterLast(':')?.takeIf { !it.isBlank() }
                        ?: uri.lastPathSegment
                        ?: "folder"
                // A folder already in the list keeps its first label. A last segment of
                // "primary:DCIM" gives "DCIM".
                if (folders.none { it.first == uri }) {
                    folders.add(uri to label)
                }
            }
        }

    // Sets the flag whatever the user chose; the scan starts only once some access level is found.
    val permissionsLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
        ) { startAfterPermission = true }

}
