/*
 * Shows the restore form and follows the shared restore task from the app container. The user
 * picks a source document through the system picker, with the session held open while it is in
 * front, then types the backup password and starts the restore. While the task runs the form is
 * hidden, and when it ends a success or error banner shows above the form. Leaving the screen
 * acknowledges a finished result.
 */
package com.raldarel.app.feature.vault.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.security.CredentialPolicy
import com.raldarel.app.feature.vault.data.VaultTasks

/** Adds the items of a `.msbackup` file to the vault, after its password is checked. */
@Composable
fun RestoreScreen(back: () -> Unit) {
    val c = LocalAppContainer.current
    val task by c.vaultTasks.state.collectAsState()
    // Held only in composition state, so the chosen document is forgotten when the screen leaves
    // composition.
    var source by remember { mutableStateOf<Uri?>(null) }
    var password by remember { mutableStateOf("") }
    // The hold is released on every return from the picker, and a cancelled pick (null) keeps
    // whatever source was chosen before.
    val choose = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        c.session.holdOpen = false
        if (uri != null) source = uri
    }
    // A finished result is cleared when the screen goes away, so the next visit starts without an
    // old banner.
    DisposableEffect(Unit) { onDispose { c.vaultTasks.acknowledge() } }

    MsScreen(stringResource(R.string.vault_restore), onBack = back) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.m),
        ) {
            InfoBanner(stringResource(R.string.vault_restore_explain))
            Text(stringResource(R.string.vault_restore_rollback_note))
            // A Restoring state returns before the picker row, field and button, so no second
            // restore can be started while one runs; passwordOk only picks between the checking
            // and progress texts.
            when (val t = task) {
                is VaultTasks.State.Restoring -> {
                    Text(stringResource(if (t.passwordOk) R.string.vault_restore_progress else R.string.vault_restore_checking))
                    MsProgressBar(null)
                    return@Column
                }
                is VaultTasks.State.Restored -> {
                    val r = t.report
                    InfoBanner(pluralStringResource(R.plurals.vault_restore_done, r.success, r.success), kind = BannerKind.SUCCESS)
                    // The duplicates line shows only when at least one item was skipped, and the
                    // success count and skip count each pick their own plural form.
                    if (r.skippedDuplicates > 0) Text(pluralStringResource(R.plurals.vault_restore_dups, r.skippedDuplicates, r.skippedDuplicates))
                }
                is VaultTasks.State.RestoreFailed -> InfoBanner(
                    stringResource(
                        when (t.reason) {
                            // Each RestoreError maps to its own message, and space and I/O errors
                            // use general app strings instead of restore-specific ones.
                            VaultTasks.RestoreError.WRONG_PASSWORD -> R.string.vault_restore_err_password
                            VaultTasks.RestoreError.CORRUPT -> R.string.vault_restore_err_corrupt
                            VaultTasks.RestoreError.UNSUPPORTED_VERSION -> R.string.vault_restore_err_version
                            VaultTasks.RestoreError.NO_SPACE -> R.string.err_no_space
                            VaultTasks.RestoreError.IO -> R.string.err_io
                        },
                    ),
                    kind = BannerKind.ERROR,
                )
                is VaultTasks.State.Failed -> InfoBanner(stringResource(R.string.vault_task_failed), kind = BannerKind.ERROR)
                else -> Unit
            }
            // The row's value is the last path segment of the chosen document, which is null until
            // a document has been picked.
            MsRow(stringResource(R.string.vault_restore_choose), source?.lastPathSegment, onClick = {
                c.session.holdOpen = true
                choose.launch(arrayOf("*/*"))
            })
            // Uses the same label as the backup screen's password field.
            SecretField(CredentialPolicy.Kind.PASSWORD, password, stringResource(R.string.vault_backup_password)) { password = it }
            // The button is enabled only with a source and a non-empty password; starting clears
            // the password but keeps the source, so a wrong password can be retried without
            // picking again.
            MsPrimaryButton(stringResource(R.string.vault_restore_start), {
                source?.let { c.vaultTasks.restore(it, password.toCharArray()) }
                password = ""
            }, Modifier.fillMaxWidth(), enabled = source != null && password.isNotEmpty())
        }
    }
}
