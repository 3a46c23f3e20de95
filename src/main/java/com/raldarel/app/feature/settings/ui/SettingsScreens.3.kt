package com.raldarel.app.feature.settings.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun destinationRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.dl_destination), stringResource(R.string.dl_destination_value),
        Icons.Outlined.Folder, tint, onClick = { onNavigate("downloads/settings") })
}

// Switch rows pass the sixth MsRow flag explicitly as false.
@Composable
private fun wifiOnlyRow(tint: Color, scope: CoroutineScope, container: AppContainer, state: State<AppSettings>) {
    // The Switch is controlled by state, so it stays in its old position until the stored setting
    // changes and state emits the new value. The write runs in the caller's scope rather than in
    // the click handler.
    MsRow(stringResource(R.string.dl_wifi_only_default), null, Icons.Outlined.Wifi, tint, null, false, trailing = {
        Switch(checked = state.value.wifiOnly,
            onCheckedChange = { v -> scope.launch { applyWifiOnly(container, v) } })
    })
}

@Composable
private fun concurrencyRow(tint: Color, onNavigate: (String) -> Unit, state: State<AppSettings>) {
    // The label formats the current downloadConcurrency into the string. Tapping opens the same
    // downloads settings screen as the destination row.
    MsRow(stringResource(R.string.dl_concurrency, state.value.downloadConcurrency),
        icon = Icons.Outlined.Tune, tint = tint, onClick = { onNavigate("downloads/settings") })
}

@Composable
private fun notificationsRow(tint: Color, scope: CoroutineScope, container: AppContainer, state: State<AppSettings>) {
    // Like the Wi‑Fi row, the Switch only moves once downloadNotifications changes in state.
    MsRow(stringResource(R.string.dl_notifications), null, Icons.Outlined.Notifications, tint, null, false, trailing = {
        Switch(checked = state.value.downloadNotifications,
            onCheckedChange = { v -> scope.launch { applyDownloadNotifications(container, v) } })
    })
}

@Composable
private fun vaultSettingsRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.settings2_vault_auth), icon = Icons.Outlined.Lock, tint = tint,
        onClick = { onNavigate("vault/settings") })
}

/**
 * This row opens the same vault settings screen as the vault auth and auto-lock rows, so changing
 * that route affects all three.
 */
@Composable
private fun biometricRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.vault_biometric_unlock), icon = Icons.Outlined.Fingerprint, tint = tint,
        onClick = { onNavigate("vault/settings") })
}

@Composable
private fun autoLockRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.vault_auto_lock), icon = Icons.Outlined.Timer, tint = tint,
        onClick = { onNavigate("vault/settings") })
}

@Composable
private fun backupRow(tint: Color, onNavigate: (String) -> Unit) {
    MsRow(stringResource(R.string.vault_backup), icon = Icons.Outlined.Backup, tint = tint,
        onClick = { onNavigate("vault/backup") })
}

@Composable
private fun privacyRow(tint: Color, onNavigate: (String) -> Unit) {
    // This route is built through Routes.settings instead of a literal path.
    MsRow(stringResource(R.string.settings_privacy),
        subtitle = stringResource(R.string.settings_privacy_sub), icon = Icons.Outlined.Security,
        tint = tint, onClick = { onNavigate(Routes.settings("privacy")) })
}
