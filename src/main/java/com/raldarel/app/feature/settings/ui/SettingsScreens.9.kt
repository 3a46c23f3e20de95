package com.raldarel.app.feature.settings.ui

import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.core.ui.OnResume
import kotlinx.coroutines.CoroutineScope

// Push toggle: stores the choice and, when turning it on without the runtime grant, asks for it (API 33+).
private fun onNotificationsPushToggle(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    pushEnabled: MutableState<Boolean>,
    container: AppContainer,
    granted: MutableState<Boolean>,
    value: Boolean
) {
    changeNotificationsPush(scope, pushEnabled, container, value)
    // Below API 33 no request is launched. The choice is already stored, so a denied request
    // leaves push enabled.
    if (value && !notificationsPageGranted(granted) && Build.VERSION.SDK_INT >= 33) {
        launcher.launch(MediaAccess.notificationPermissions())
    }
}

@Composable
private fun PermissionsPage(back: () -> Unit) {
    val ctx = LocalContext.current
    var tick by remember { mutableIntStateOf(0) }
    OnResume { tick++ } // re-derive levels on resume
    // The result map is ignored; levels are re-read from the system instead.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tick++ }

    // Reading tick here makes this body recompose when OnResume or the launcher bumps it, so the
    // three lookups below run again; the lambdas alone don't subscribe.
    @Suppress("UNUSED_EXPRESSION") tick
    val visual = MediaAccess.visual(ctx)
    val audio = MediaAccess.audio(ctx)
    val notif = MediaAccess.notificationsGranted(ctx)

    MsScreen(stringResource(R.string.settings_permissions), onBack = back) { pad -> permissionsContent(ctx, visual, launcher, audio, notif, pad) }
}

@Composable
private fun permissionsLevelText(l: AccessLevel): String = stringResource(when (l) {
    AccessLevel.FULL -> R.string.perm_full
    AccessLevel.PARTIAL -> R.string.perm_partial
    AccessLevel.NONE -> R.string.perm_none
})
