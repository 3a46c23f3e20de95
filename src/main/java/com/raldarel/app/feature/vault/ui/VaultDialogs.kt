/*
 * Shows a confirm dialog that takes the vault credential and hands it to reauthSubmit on a
 * coroutine tied to this dialog, passing onVerified along. The typed value, the wrong-entry flag
 * and the working flag are mutable state handed to that call, and the dialog re-reads them on each
 * recomposition to show the error line and enable the button.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.Ms
import kotlinx.coroutines.launch

/** Asks for the vault PIN or password again before an action that takes files out of the vault. */
@Composable
fun ReauthDialog(onDismiss: () -> Unit, onVerified: () -> Unit) {
    val c = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // The credential kind is read once per dialog and only picks the PIN or password keyboard.
    val kind = remember { c.vaultManager.credentialKind() }
    val value = remember { mutableStateOf("") }
    val wrong = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.vault_reauth_title)) },
        text = {
            Column {
                Text(stringResource(R.string.vault_reauth_body))
                // Any edit clears the wrong-entry line, so the message only ever refers to the
                // last value submitted.
                SecretField(kind, value.value, stringResource(R.string.vault_hide_password)) { value.value = it; wrong.value = false }
                if (wrong.value) Text(stringResource(R.string.vault_reauth_wrong), color = Ms.colors.error)
            }
        },
        confirmButton = {
            TextButton({
                // Setting working before the launch disables the button at once, so a second tap
                // can't start a second check; nothing in this dialog sets it back.
                working.value = true
                scope.launch { reauthSubmit(c, onVerified, value, wrong, working) }
            }, enabled = value.value.isNotEmpty() && !working.value) { Text(stringResource(R.string.action_confirm)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
