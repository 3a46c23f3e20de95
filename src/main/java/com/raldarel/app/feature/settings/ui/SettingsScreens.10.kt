package com.raldarel.app.feature.settings.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.core.ui.openAppSettings

/*
 * Permissions page: the intro text, the access rows (some only on certain platform versions),
 * the not-requested banner and the open-settings button.
 */
@Composable
fun PermissionsPage(
    nav: NavHostController,
) {
    // This is a composable because stringResource can only be called during composition.
    @Composable
    fun levelText(level: AccessLevel): String = stringResource(level.labelRes())

    val ctx = LocalContext.current
    // These flags are read once, on first composition. After that, only the launcher callback
    // below updates them.
    var visualGranted by remember { mutableStateOf(MediaAccess.visualGranted(ctx)) }
    var audioGranted by remember { mutableStateOf(MediaAccess.audioGranted(ctx)) }
    var notifGranted by remember { mutableStateOf(MediaAccess.notificationsGranted(ctx)) }
    // The result map is ignored and all three flags are read again, because the map only covers
    // the permissions just requested. Re-reading keeps every row current after any request.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        visualGranted = MediaAccess.visualGranted(ctx)
        audioGranted = MediaAccess.audioGranted(ctx)
        notifGranted = MediaAccess.notificationsGranted(ctx)
    }
    val visual = visualGranted.toLevel()
    val audio = audioGranted.toLevel()
    // Notifications stay a plain boolean and are shown only as full or none, not as an access
    // level.
    val notif = notifGranted
    SubPageScaffold(stringResource(R.string.settings_title_permissions), nav) { pad ->
        Column(
            Modifier
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.perm_intro), color = Ms.colors.textSecondary, style = Ms.type.bodyMedium)

            // Rows are collected as composable lambdas so that version-gated rows can be left out.
            // GroupedSection then receives only the rows that apply. Each onClick is remembered
            // with the launcher as its key, so the same lambda is passed again on recomposition.
            val rows = buildList<@Composable () -> Unit> {
                add {
                    MsRow(
                        stringResource(R.string.perm_media),
                        levelText(visual) + " · " + stringResource(R.string.perm_media_why),
                        Icons.Filled.PhotoLibrary,
                        onClick = remember(launcher) { { launcher.launch(MediaAccess.visualPermissions()) } },
                    )
                }
                add {
                    MsRow(
                        stringResource(R.string.perm_audio),
                        levelText(audio) + " · " + stringResource(R.string.perm_audio_why),
                        Icons.Filled.MusicNote,
                        Ms.colors.lavender,
                        remember(launcher) { { launcher.launch(MediaAccess.audioPermissions()) } },
                    )
                }
                // The notification row is added only on API 33 (TIRAMISU) and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add {
                        MsRow(
                            stringResource(R.string.settings_notifications),
                            stringResource(if (notif) R.string.perm_full else R.string.perm_none) + " · " + stringResource(R.string.perm_notif_why),
                            Icons.Filled.Notifications,
                            Ms.colors.warning,
                            remember(launcher) { { launcher.launch(MediaAccess.notificationPermissions()) } },
                        )
                    }
                }
                // The legacy storage row shows only on Android 9 (API 28) and below.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    add {
                        // This value is read directly during composition and is not kept in state.
                        // It is re-checked whenever this row recomposes.
                        val w = MediaAccess.legacyWriteGranted(ctx)
                        MsRow(
                            stringResource(R.string.perm_storage_legacy),
                            stringResource(if (w) R.string.perm_full else R.string.perm_none),
                            Icons.Filled.Folder,
                            onClick = remember(launcher) { { launcher.launch(MediaAccess.legacyWritePermissions()) } },
                        )
                    }
                }
            }
            GroupedSection(null, rows = rows)

            InfoBanner(stringResource(R.string.perm_not_requested), Modifier.padding(top = Spacing.m), BannerKind.INFO)
            MsSecondaryButton(
                stringResource(R.string.action_open_settings),
                onClick = { openAppSettings(ctx) },
                modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.m),
            )
        }
    }
}
