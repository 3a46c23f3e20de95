/*
 * Shows a dialog with one text field that begins at the given name and returns the trimmed text
 * through onConfirm; dismiss and cancel both go to onDismiss.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.MsTextField

/** Asks for a name, starting from [initial]; a blank name can't be confirmed. */
@Composable
fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Remembered without a key, so if initial changes while the dialog is showing, the typed text
    // is not reset.
    var name by remember { mutableStateOf(initial) }
    // Save stays disabled for empty or whitespace-only text, so onConfirm never gets an empty
    // string after trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { MsTextField(value = name, onValueChange = { name = it }) },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
