/*
 * Shows the backup form and follows the shared backup task: the screen reads task state from the
 * app container and switches between a progress view, a result banner and the password form. The
 * password and its confirmation are checked first. Only after they pass does the screen hold the
 * session open and ask the system for a target document, and the picker's result then starts the
 * backup with the typed password. Leaving the screen acknowledges a finished result, while a
 * backup that is still running goes on.
 */
package com.raldarel.app.feature.vault.ui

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
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.security.BackupFormat
import com.raldarel.app.core.security.CredentialPolicy
import com.raldarel.app.feature.vault.data.VaultTasks
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Writes the vault to a `.msbackup` file the user picks, under a backup password. */
@Composable
fun BackupScreen(back: () -> Unit) {
    val c = LocalAppContainer.current
    // Drives the when-block below: while a backup runs, the form is replaced by progress, and
    // after it ends a banner shows above the form.
    val task by c.vaultTasks.state.collectAsState()
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<CredentialPolicy.Problem?>(null) }
    // Runs after the picker closes, whether or not a file was chosen: the hold is always released,
    // a null target (cancelled pick) starts nothing, and both fields are cleared in either case,
    // so a cancelled pick also needs the password typed again.
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(BackupFormat.MIME)) { target ->
        c.session.holdOpen = false
        if (target != null) c.vaultTasks.backup(target, password.toCharArray())
        password = ""; confirm = ""
    }
    // A finished result is cleared when the screen goes; a running backup keeps going.
    DisposableEffect(Unit) { onDispose { c.vaultTasks.acknowledge() } }

    MsScreen(stringResource(R.string.vault_backup), onBack = back) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.m),
        ) {
            InfoBanner(stringResource(R.string.vault_backup_explain))
            // A BackingUp state returns out of the Column before the fields and button, so no
            // second backup can be started from this screen while one is running.
            when (val t = task) {
                is VaultTasks.State.BackingUp -> {
                    Text(stringResource(R.string.vault_backup_progress))
                    // With no known total the bar gets null instead of dividing by zero; with done
                    // 3 of total 12 it gets 0.25.
                    MsProgressBar(if (t.total > 0) t.done.toFloat() / t.total else null)
                    return@Column
                }
                is VaultTasks.State.BackedUp ->
                    InfoBanner(pluralStringResource(R.plurals.vault_backup_done, t.report.success, t.report.success), kind = BannerKind.SUCCESS)
                is VaultTasks.State.Failed -> InfoBanner(stringResource(R.string.vault_backup_failed), kind = BannerKind.ERROR)
                else -> Unit
            }
            // Editing either field clears the last problem, so an old error does not stay under
            // changed input.
            SecretField(CredentialPolicy.Kind.PASSWORD, password, stringResource(R.string.vault_backup_password)) { password = it; problem = null }
            Text(stringResource(R.string.vault_backup_password_hint))
            SecretField(CredentialPolicy.Kind.PASSWORD, confirm, stringResource(R.string.vault_backup_password_confirm)) { confirm = it; problem = null }
            // This when is used as a value without an else, so the three cases listed cover every
            // Problem the policy can return.
            problem?.let {
                val text = when (it) {
                    CredentialPolicy.Problem.TOO_SHORT -> R.string.vault_err_backup_short
                    CredentialPolicy.Problem.TOO_SIMPLE -> R.string.vault_err_backup_simple
                    CredentialPolicy.Problem.MISMATCH -> R.string.vault_err_mismatch
                }
                InfoBanner(stringResource(text), kind = BannerKind.ERROR)
            }
            MsPrimaryButton(stringResource(R.string.vault_backup_create), {
                // Fresh char arrays are built from both fields on each click, and the result is
                // kept in problem, which shows the banner above when it is not null.
                problem = CredentialPolicy.checkBackupPassword(password.toCharArray(), confirm.toCharArray())
                // When the task reports busy, the click does nothing and shows no message.
                if (problem == null && !c.vaultTasks.busy) {
                    // Setting holdOpen also stamps holdStartedAt in VaultSession, so
                    // holdRemainingMillis counts down from five minutes while the picker is in
                    // front, and the picker callback clears the hold.
                    c.session.holdOpen = true
                    // Locale.ROOT keeps the digits in ASCII whatever the user's language; the date
                    // comes from the device's default time zone, giving a suggested name of the
                    // form vault-year-month-day followed by the backup extension.
                    val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
                    create.launch("vault-$day.${BackupFormat.EXTENSION}")
                }
            }, Modifier.fillMaxWidth())
        }
    }
}
