/*
 * Builds the vault settings page: a security section that changes the credential, switches
 * biometric unlock, steps the auto-lock delay and switches the vault-activity setting; a data
 * section whose rows pass fixed route strings to go; and, when records exist, a backup history
 * list. Settings and backups are flows collected from the container's stores, and writes go back
 * through the settings store on the screen's scope, so rows redraw when the flow re-emits. Two
 * remembered flags, change and reset, show the two dialogs composed after the screen, and
 * credential success is reported through the shared snackbar host.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import com.raldarel.app.AppContainer
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsSwitchRow
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.security.CredentialPolicy
import com.raldarel.app.core.ui.findActivity
import kotlinx.coroutines.launch

/**
 * Auto-lock choices in seconds, in the order the auto-lock row steps through them; 0 shows the
 * immediate-lock text. A stored value not in this list gives indexOf −1, so the next tap picks
 * index 0.
 */
private val AUTO_LOCK_SECONDS = listOf(0, 30, 60, 300)

@Composable
fun VaultSettingsScreen(back: () -> Unit, go: (String) -> Unit) {
    // c is read from LocalAppContainer, and the settings store, database and vault manager used
    // below all come from it.
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Null until the settings flow first emits; the screen body waits on that.
    val settings by c.settings.settings.collectAsState(null)
    // Backup and restore records, empty until the query emits; an empty list hides the history
    // section.
    val backups by c.db.backups().all().collectAsState(emptyList())
    // Computed once by remember and not rechecked while the screen stays composed.
    val bioAvailable = remember { Biometric.available(ctx) }
    // Local copy of the biometric flag, read once; the switch callback sets it by hand because
    // nothing here observes the vault manager for changes.
    var bioOn by remember { mutableStateOf(c.vaultManager.biometricEnabled()) }
    var change by remember { mutableStateOf(false) }
    var reset by remember { mutableStateOf(false) }
    val pin = c.vaultManager.credentialKind() == CredentialPolicy.Kind.PIN
    // These strings are resolved here in composable scope because the switch callback and the
    // snackbar coroutine run outside composition, where stringResource cannot be called.
    val bioTitle = stringResource(R.string.vault_bio_prompt_title)
    val bioSubtitle = stringResource(R.string.vault_bio_prompt_enable)
    val cancel = stringResource(R.string.action_cancel)
    val bioFailed = stringResource(R.string.vault_bio_failed)

    MsScreen(stringResource(R.string.vault_settings), onBack = back, snackbarHostState = snackbar) { pad ->
        val s = settings ?: return@MsScreen
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter)) {
            GroupedSection(stringResource(R.string.vault_settings_security), rows = listOf(
                { MsRow(stringResource(if (pin) R.string.vault_change_pin else R.string.vault_change_password), onClick = { change = true }) },
                {
                    // Turning off disables at once; turning on starts enrollment only when
                    // biometrics are available, and bioOn becomes true only in the success
                    // callback, while failure shows bioFailed. With no hardware, switching on does
                    // nothing, so the switch stays off.
                    MsSwitchRow(
                        stringResource(R.string.vault_use_biometric),
                        stringResource(if (bioAvailable) R.string.vault_biometric_sub else R.string.vault_biometric_unavailable),
                        bioOn,
                    ) { on ->
                        if (!on) { c.vaultManager.disableBiometric(); bioOn = false }
                        else if (bioAvailable) enrollBiometric(c, ctx.findActivity() as? FragmentActivity, bioTitle, bioSubtitle, cancel,
                            { bioOn = true }, { scope.launch { snackbar.showSnackbar(bioFailed) } })
                    }
                },
                {
                    // secs serves as both the plural quantity and the format argument. A tap steps
                    // to the next entry and wraps: 30 is index 1, giving 60; 300 is index 3, and
                    // (3+1)%4 = 0 gives immediate. The new value shows once the settings flow
                    // re-emits.
                    val secs = s.autoLockSeconds
                    MsRow(
                        stringResource(R.string.vault_auto_lock),
                        value = if (secs == 0) stringResource(R.string.vault_auto_lock_immediately)
                        else pluralStringResource(R.plurals.vault_auto_lock_after_seconds, secs, secs),
                        onClick = {
                            val next = AUTO_LOCK_SECONDS[(AUTO_LOCK_SECONDS.indexOf(secs) + 1) % AUTO_LOCK_SECONDS.size]
                            scope.launch { c.settings.setAutoLockSeconds(next) }
                        },
                    )
                },
                {
                    // The switch shows the stored flag, so it moves only after the launched write
                    // comes back through the flow.
                    MsSwitchRow(stringResource(R.string.vault_show_activity), stringResource(R.string.vault_show_activity_sub), s.showVaultActivity) {
                        scope.launch { c.settings.setShowVaultActivity(it) }
                    }
                },
            ))
            // Each row hands go a fixed route; reset only raises the flag that shows
            // ResetVaultDialog.
            GroupedSection(stringResource(R.string.vault_settings_data), rows = listOf(
                { MsRow(stringResource(R.string.vault_backup), stringResource(R.string.vault_backup_sub), onClick = { go("vault/backup") }) },
                { MsRow(stringResource(R.string.vault_restore), stringResource(R.string.vault_restore_sub), onClick = { go("vault/restore") }) },
                { MsRow(stringResource(R.string.vault_recently_deleted), onClick = { go("vault/deleted") }) },
                { MsRow(stringResource(R.string.vault_how_it_works), onClick = { go("vault/guide") }) },
                { MsRow(stringResource(R.string.vault_reset), destructive = true, onClick = { reset = true }) },
            ))
            if (backups.isNotEmpty()) {
                GroupedSection(stringResource(R.string.vault_backup_history), rows = backups.map { b ->
                    {
                        // Each record is labelled restore or backup by its restore flag, with its
                        // timestamp formatted by Formatters and its item count as a plural.
                        MsRow(
                            stringResource(if (b.restore) R.string.vault_history_restore else R.string.vault_history_backup),
                            Formatters.dateTime(b.timestamp),
                            value = pluralStringResource(R.plurals.vault_backup_items, b.itemCount, b.itemCount),
                        )
                    }
                })
            }
        }
    }
    // Resolved here so the dialog's completion callback, which launches a coroutine, can show it.
    val doneText = stringResource(R.string.vault_change_done)
    // Composed outside MsScreen, so the dialog can show even before settings load; success clears
    // the flag and shows the snackbar, dismiss only clears it.
    if (change) ChangeCredentialDialog(c, { change = false; scope.launch { snackbar.showSnackbar(doneText) } }) { change = false }
    if (reset) ResetVaultDialog(c) { reset = false }
}

/**
 * Checks the new secret locally with CredentialPolicy, then hands every field to
 * changeCredentialSubmit on a coroutine. The current secret is typed in the kind in use when the
 * dialog opened, while the new secret and its confirmation follow kind, which the toggle flips.
 * Completion arrives through done rather than a direct callback, and a LaunchedEffect turns it
 * into onDone.
 */
@Composable
private fun ChangeCredentialDialog(c: AppContainer, onDone: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val currentKind = remember { c.vaultManager.credentialKind() }
    val current = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf(currentKind) }
    val newSecret = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    // A string resource id for a submit failure; typing in the current field clears it.
    val error = remember { mutableStateOf<Int?>(null) }
    // Result of the local policy check; editing the new or confirm field clears it.
    var problem by remember { mutableStateOf<CredentialPolicy.Problem?>(null) }
    // Keyed on done.value, so the effect reruns when it changes and calls onDone only once it is
    // true.
    LaunchedEffect(done.value) { if (done.value) onDone() }
    val pin = kind.value == CredentialPolicy.Kind.PIN
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.vault_change_credential)) },
        text = {
            Column {
                // Uses currentKind, so this field keeps the original input kind after the toggle.
                SecretField(currentKind, current.value, stringResource(R.string.vault_current_credential)) { current.value = it; error.value = null }
                SecretField(kind.value, newSecret.value, stringResource(R.string.vault_new_credential)) { newSecret.value = it; problem = null }
                SecretField(kind.value, confirm.value, stringResource(R.string.vault_confirm_title)) { confirm.value = it; problem = null }
                // Flips the kind of the new secret only; the text already typed is kept.
                TextButton({ kind.value = if (pin) CredentialPolicy.Kind.PASSWORD else CredentialPolicy.Kind.PIN }) {
                    Text(stringResource(if (pin) R.string.vault_use_password else R.string.vault_use_pin))
                }
                problem?.let { Text(problemText(kind.value, it), color = Ms.colors.error) }
                error.value?.let { Text(stringResource(it), color = Ms.colors.error) }
            }
        },
        confirmButton = {
            TextButton({
                // Runs on each tap with fresh char arrays; a non-null problem blocks submission
                // and shows under the fields.
                problem = CredentialPolicy.check(kind.value, newSecret.value.toCharArray(), confirm.value.toCharArray())
                if (problem == null) scope.launch { changeCredentialSubmit(c, current, kind, newSecret, done, error, confirm) }
            }, enabled = current.value.isNotEmpty()) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
