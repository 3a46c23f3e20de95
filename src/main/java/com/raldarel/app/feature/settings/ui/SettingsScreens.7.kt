package com.raldarel.app.feature.settings.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.core.ui.OnResume
import kotlinx.coroutines.launch

@Composable
private fun NotificationsPage(back: () -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // AppSettings() defaults show until the store first emits.
    val settings by c.settings.settings.collectAsState(initial = AppSettings())
    var granted by remember { mutableStateOf(MediaAccess.notificationsGranted(ctx)) }
    // Permission can change in system settings while away, so it is re-checked on every resume.
    OnResume { granted = MediaAccess.notificationsGranted(ctx) }
    var pushEnabled by remember { mutableStateOf(c.push.enabled) }
    val pushState by c.push.status.collectAsState(initial = c.push.state)

    // Shows the requested value at once, then the value the push service actually accepted.
    fun changePush(value: Boolean) {
        pushEnabled = value
        scope.launch {
            c.push.setEnabled(value)
            pushEnabled = c.push.enabled
        }
    }

    // The per-permission result map is ignored; access is re-read through MediaAccess instead.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        granted = MediaAccess.notificationsGranted(ctx)
        // Re-applies an already enabled push switch once the permission arrives, so the service
        // can take it up; a disabled switch is left off.
        if (granted && pushEnabled) changePush(true)
    }
    // Keeps the switch in line with c.push.enabled after each resume.
    OnResume { pushEnabled = c.push.enabled }
    MsScreen(stringResource(R.string.settings_notifications), back) { pad ->
        notificationsPageContent(permLauncher, ctx, granted, scope, c, settings, pushEnabled, pushState, pad)
    }
}
