/*
 * Gates the vault's screens behind setup and unlock, picking one of three views from two flows:
 * the vault manager's isSetUp and the session's unlocked. A SetupStep held by VaultGate keeps the
 * setup wizard on screen after the vault exists, until the guide's button puts the step back to
 * WELCOME. The wizard moves through WELCOME, CHOOSE, ENTER, CONFIRM, BIOMETRIC and GUIDE. CONFIRM
 * hands the entries, working flag and step to vaultSetupSubmit. The unlock form submits on the
 * app's scope, keeps a lockout countdown, and offers a biometric prompt and a reset path. Around
 * each biometric prompt session.holdOpen is raised and then lowered in every callback.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.fragment.app.FragmentActivity
import com.raldarel.app.AppContainer
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsGhostButton
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.security.AttemptLimiter
import com.raldarel.app.core.security.CredentialPolicy
import com.raldarel.app.core.ui.SecureScreen
import com.raldarel.app.core.ui.findActivity
import com.raldarel.app.feature.vault.data.UnlockResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows [content] only while the vault is unlocked: the setup flow when no vault exists (and
 * until its last step is acknowledged), else the unlock form.
 */
@Composable
fun VaultGate(go: (String) -> Unit, back: (() -> Unit)?, content: @Composable () -> Unit) {
    val c = LocalAppContainer.current
    val isSetUp by c.vaultManager.isSetUp.collectAsState()
    val unlocked by c.session.unlocked.collectAsState()
    // The step lives here, not in VaultSetup, so the when below keeps routing to setup while
    // isSetUp has already turned true. It uses plain remember, so it starts again at WELCOME
    // whenever VaultGate re-enters composition.
    val step = remember { mutableStateOf(SetupStep.WELCOME) }
    // Composed ahead of the when, so it is part of the setup, unlock and content views alike.
    SecureScreen()
    when {
        // For example, isSetUp true with step CONFIRM still shows setup, and isSetUp false with
        // step WELCOME shows the welcome page.
        !isSetUp || step.value != SetupStep.WELCOME -> VaultSetup(c, step, back)
        // Content is reached only when the vault is set up, the step is WELCOME and the session is
        // unlocked.
        !unlocked -> VaultUnlock(c, back)
        else -> content()
    }
}

/** A PIN or password field; PINs get the number keyboard. */
@Composable
internal fun SecretField(kind: CredentialPolicy.Kind, value: String, label: String, onChange: (String) -> Unit) {
    // The value is always masked by PasswordVisualTransformation. The keyboard is NumberPassword
    // for a PIN and Password for any other kind.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (kind == CredentialPolicy.Kind.PIN) KeyboardType.NumberPassword else KeyboardType.Password,
        ),
        visualTransformation = PasswordVisualTransformation(),
    )
}

/**
 * Turns a policy problem into its message. Only TOO_SHORT depends on the kind. The when has no
 * else branch, so a new Problem value needs a case here before this compiles.
 */
@Composable
internal fun problemText(kind: CredentialPolicy.Kind, p: CredentialPolicy.Problem): String = stringResource(
    when (p) {
        CredentialPolicy.Problem.MISMATCH -> R.string.vault_err_mismatch
        CredentialPolicy.Problem.TOO_SIMPLE -> R.string.vault_err_pin_simple
        CredentialPolicy.Problem.TOO_SHORT ->
            if (kind == CredentialPolicy.Kind.PIN) R.string.vault_err_pin_short else R.string.vault_err_password_short
    },
)

/**
 * The scrollable, padded column used by both setup and unlock, so pages taller than the screen can
 * scroll.
 */
@Composable
private fun GateColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Spacing.gutter),
        verticalArrangement = Arrangement.spacedBy(Spacing.m),
    ) { content() }
}

/**
 * One composable serves every setup step. kind, first and second are remembered across steps, so
 * CONFIRM compares against the value typed on ENTER, and the step itself comes from VaultGate.
 */
@Composable
private fun VaultSetup(c: AppContainer, step: MutableState<SetupStep>, back: (() -> Unit)?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val kind = remember { mutableStateOf(CredentialPolicy.Kind.PIN) }
    val first = remember { mutableStateOf("") }
    val second = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    // One problem slot is shared by ENTER and CONFIRM. Each field edit clears it, so the banner
    // only shows the result of the last Continue.
    var problem by remember { mutableStateOf<CredentialPolicy.Problem?>(null) }
    var bioFailed by remember { mutableStateOf(false) }
    // Derived on every recomposition, so switching kind relabels the field and buttons at once.
    val pin = kind.value == CredentialPolicy.Kind.PIN
    MsScreen(stringResource(R.string.vault_title), onBack = back) { pad ->
        Column(Modifier.padding(pad)) {
            GateColumn {
                when (step.value) {
                    SetupStep.WELCOME -> {
                        Text(stringResource(R.string.vault_welcome_title), style = Ms.type.headlineSmall)
                        Text(stringResource(R.string.vault_welcome_body), color = Ms.colors.textSecondary)
                        MsRow(stringResource(R.string.vault_point_encrypt_t), stringResource(R.string.vault_point_encrypt_b))
                        MsRow(stringResource(R.string.vault_point_keys_t), stringResource(R.string.vault_point_keys_b))
                        MsRow(stringResource(R.string.vault_point_backup_t), stringResource(R.string.vault_point_backup_b))
                        // WELCOME only leads on to CHOOSE; nothing else is done on this page.
                        MsPrimaryButton(stringResource(R.string.vault_setup_start), { step.value = SetupStep.CHOOSE }, Modifier.fillMaxWidth())
                    }
                    SetupStep.CHOOSE -> {
                        Text(stringResource(R.string.vault_choose_title), style = Ms.type.headlineSmall)
                        Text(stringResource(R.string.vault_choose_body), color = Ms.colors.textSecondary)
                        // Each choice sets the kind before moving to ENTER, so ENTER opens with
                        // the matching keyboard and texts.
                        MsRow(stringResource(R.string.vault_create_pin), stringResource(R.string.vault_pin_desc), onClick = {
                            kind.value = CredentialPolicy.Kind.PIN; step.value = SetupStep.ENTER
                        })
                        MsRow(stringResource(R.string.vault_create_password), stringResource(R.string.vault_password_desc), onClick = {
                            kind.value = CredentialPolicy.Kind.PASSWORD; step.value = SetupStep.ENTER
                        })
                    }
                    SetupStep.ENTER -> {
                        Text(stringResource(if (pin) R.string.vault_create_pin else R.string.vault_create_password), style = Ms.type.headlineSmall)
                        Text(stringResource(if (pin) R.string.vault_pin_desc else R.string.vault_password_desc), color = Ms.colors.textSecondary)
                        SecretField(kind.value, first.value, stringResource(if (pin) R.string.vault_pin else R.string.vault_password)) {
                            first.value = it; problem = null
                        }
                        problem?.let { InfoBanner(problemText(kind.value, it), kind = BannerKind.ERROR) }
                        MsPrimaryButton(stringResource(R.string.action_continue), {
                            // The confirmation is checked on the next step; here only length and simplicity.
                            val chars = first.value.toCharArray()
                            // The step advances only when check returns null.
                            problem = CredentialPolicy.check(kind.value, chars, chars)
                            if (problem == null) step.value = SetupStep.CONFIRM
                        }, Modifier.fillMaxWidth())
                        // Switching kind clears the first entry and any problem, so a value typed
                        // under one kind's rules is never carried into the other's check.
                        MsGhostButton(stringResource(if (pin) R.string.vault_use_password else R.string.vault_use_pin), {
                            kind.value = if (pin) CredentialPolicy.Kind.PASSWORD else CredentialPolicy.Kind.PIN
                            first.value = ""; problem = null
                        })
                    }
                    SetupStep.CONFIRM -> {
                        Text(stringResource(R.string.vault_confirm_title), style = Ms.type.headlineSmall)
                        SecretField(kind.value, second.value, stringResource(if (pin) R.string.vault_pin else R.string.vault_password)) {
                            second.value = it; problem = null
                        }
                        problem?.let { InfoBanner(problemText(kind.value, it), kind = BannerKind.ERROR) }
                        if (working.value) Text(stringResource(R.string.vault_creating), color = Ms.colors.textSecondary)
                        MsPrimaryButton(stringResource(R.string.action_continue), {
                            // This is the full check of the first entry against the confirmation.
                            problem = CredentialPolicy.check(kind.value, first.value.toCharArray(), second.value.toCharArray())
                            // On a mismatch only the confirmation is cleared; the first entry is
                            // kept, and the user retypes just the second field.
                            if (problem == CredentialPolicy.Problem.MISMATCH) second.value = ""
                            if (problem == null) {
                                working.value = true
                                // working is set before the launch and drives both the loading
                                // button and the creating text. Within this file, nothing else
                                // moves the step out of CONFIRM.
                                scope.launch { vaultSetupSubmit(c, ctx, kind, first, second, working, step) }
                            }
                        }, Modifier.fillMaxWidth(), loading = working.value)
                    }
                    SetupStep.BIOMETRIC -> {
                        Text(stringResource(R.string.vault_bio_title), style = Ms.type.headlineSmall)
                        Text(stringResource(R.string.vault_bio_body), color = Ms.colors.textSecondary)
                        if (bioFailed) InfoBanner(stringResource(R.string.vault_bio_failed), kind = BannerKind.ERROR)
                        // The strings are resolved here because stringResource is composable and
                        // can't be called inside the click lambda.
                        val title = stringResource(R.string.vault_bio_prompt_title)
                        val subtitle = stringResource(R.string.vault_bio_prompt_enable)
                        val cancel = stringResource(R.string.action_cancel)
                        MsPrimaryButton(stringResource(R.string.vault_bio_enable), {
                            // If the activity isn't a FragmentActivity, the cast gives null and
                            // enrollBiometric reports failure, which raises the bioFailed banner.
                            // Success moves on to GUIDE.
                            enrollBiometric(c, ctx.findActivity() as? FragmentActivity, title, subtitle, cancel,
                                { step.value = SetupStep.GUIDE }, { bioFailed = true })
                        }, Modifier.fillMaxWidth())
                        // Skipping goes straight to GUIDE and doesn't touch biometric settings.
                        MsGhostButton(stringResource(R.string.vault_bio_skip), { step.value = SetupStep.GUIDE })
                    }
                    SetupStep.GUIDE -> {
                        Text(stringResource(R.string.vault_guide_title), style = Ms.type.headlineSmall)
                        Text(stringResource(R.string.vault_guide_body), color = Ms.colors.textSecondary)
                        MsRow(stringResource(R.string.vault_guide_forget_t), stringResource(R.string.vault_guide_forget_b))
                        MsRow(stringResource(R.string.vault_guide_backup_t), stringResource(R.string.vault_guide_backup_b))
                        // Back at WELCOME, VaultGate stops routing here, because isSetUp now
                        // decides alone.
                        MsPrimaryButton(stringResource(R.string.vault_guide_ack), { step.value = SetupStep.WELCOME }, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/** Seals the open session key under a new biometric key, after the prompt accepts. */
internal fun enrollBiometric(
    c: AppContainer,
    activity: FragmentActivity?,
    title: String,
    subtitle: String,
    negative: String,
    onDone: () -> Unit,
    onFailed: () -> Unit,
) {
    // Any exception while creating the cipher becomes null.
    val cipher = runCatching { c.vaultManager.biometricEnrollCipher() }.getOrNull()
    // With no activity or no cipher, it reports failure without showing a prompt.
    if (activity == null || cipher == null) return onFailed()
    // holdOpen stays true only while the prompt is up: the success and error callbacks both lower
    // it before doing anything else.
    c.session.holdOpen = true
    Biometric.authenticate(activity, cipher, title, subtitle, negative, { authed ->
        c.session.holdOpen = false
        // completeBiometricEnroll receives what the prompt returned. Any exception it throws
        // counts as a failure.
        if (runCatching { c.vaultManager.completeBiometricEnroll(authed) }.isSuccess) onDone() else onFailed()
    }, { _, _ -> c.session.holdOpen = false; onFailed() })
}

/**
 * The unlock form. Wrong credentials and lockouts come back as UnlockResult values in result, and
 * the lockout deadline is kept in lockedUntil.
 */
@Composable
private fun VaultUnlock(c: AppContainer, back: (() -> Unit)?) {
    val ctx = LocalContext.current
    // Read once per composition of the form, so the field and texts keep the kind they started
    // with.
    val kind = remember { c.vaultManager.credentialKind() }
    val pin = kind == CredentialPolicy.Kind.PIN
    val value = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<UnlockResult?>(null) }
    val working = remember { mutableStateOf(false) }
    // Held in state so the biometric branch can hide the button when it finds biometrics no longer
    // enabled.
    val bioEnabled = remember { mutableStateOf(c.vaultManager.biometricEnabled() && Biometric.available(ctx)) }
    // The lockout deadline in epoch milliseconds. 0 means no lockout, because now is always
    // larger.
    var lockedUntil by remember { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var forgot by remember { mutableStateOf(false) }
    var reset by remember { mutableStateOf(false) }

    // The lockout stored by earlier attempts holds here too.
    LaunchedEffect(Unit) { lockedUntil = c.settings.vaultFailures().second }
    // Re-runs for each new result. Only WrongCredential and LockedOut carry a deadline; other
    // results leave lockedUntil as it is.
    LaunchedEffect(result.value) {
        when (val r = result.value) {
            is UnlockResult.WrongCredential -> lockedUntil = r.lockedUntil
            is UnlockResult.LockedOut -> lockedUntil = r.until
            else -> Unit
        }
    }
    // Restarts whenever the deadline changes and refreshes now once a second until it passes. This
    // keeps the countdown and lockedOut current. For example, a deadline 30 s ahead gives about 30
    // ticks, after which the loop ends and the unlock button enables again.
    LaunchedEffect(lockedUntil) {
        now = System.currentTimeMillis()
        while (now < lockedUntil) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // Recomputed on each tick, because now is state.
    val lockedOut = now < lockedUntil

    MsScreen(stringResource(R.string.vault_title), onBack = back) { pad ->
        Column(Modifier.padding(pad)) {
            GateColumn {
                Text(stringResource(R.string.vault_locked_title), style = Ms.type.headlineSmall)
                Text(stringResource(if (pin) R.string.vault_enter_pin else R.string.vault_enter_password), color = Ms.colors.textSecondary)
                SecretField(kind, value.value, stringResource(if (pin) R.string.vault_pin else R.string.vault_password)) { value.value = it }
                when {
                    // The remaining time passed to Formatters.duration is lockedUntil − now in
                    // milliseconds; it shrinks with each tick.
                    lockedOut -> InfoBanner(
                        stringResource(R.string.vault_err_locked_out) + " " + Formatters.duration(lockedUntil - now),
                        kind = BannerKind.ERROR,
                    )
                    else -> unlockError(result.value)?.let { InfoBanner(it, kind = BannerKind.ERROR) }
                }
                // The button is enabled only with a non-empty value and no active lockout. working
                // blocks repeat submits while one runs.
                MsPrimaryButton(stringResource(R.string.action_unlock), {
                    working.value = true
                    // In the app's scope: a success closes this form, and the failure count must
                    // still be reset after that.
                    c.scope.launch { vaultUnlockSubmit(c, value, result, working) }
                }, Modifier.fillMaxWidth(), enabled = value.value.isNotEmpty() && !lockedOut, loading = working.value)
                if (bioEnabled.value) {
                    val title = stringResource(R.string.vault_bio_prompt_title)
                    val subtitle = stringResource(R.string.vault_bio_prompt_unlock)
                    val cancel = stringResource(R.string.action_cancel)
                    MsSecondaryButton(stringResource(R.string.vault_biometric_unlock), {
                        val activity = ctx.findActivity() as? FragmentActivity
                        // biometricUnlockCipher returns a Result, and a failure here is treated
                        // the same as having no activity.
                        val cipher = c.vaultManager.biometricUnlockCipher().getOrNull()
                        if (activity == null || cipher == null) {
                            // Re-reading the setting can hide the button. The invalidated result
                            // then shows its message through unlockError.
                            bioEnabled.value = c.vaultManager.biometricEnabled()
                            result.value = UnlockResult.BiometricInvalidated
                        } else {
                            // Raised only around the prompt: both callbacks lower it first.
                            c.session.holdOpen = true
                            Biometric.authenticate(activity, cipher, title, subtitle, cancel, { authed ->
                                c.session.holdOpen = false
                                // As with the password path, the work runs in the app's scope
                                // rather than this form's.
                                c.scope.launch { vaultUnlockBiometric(c, authed, result, bioEnabled) }
                            }, { _, _ -> c.session.holdOpen = false })
                        }
                    }, Modifier.fillMaxWidth())
                }
                // Resetting takes two dialogs: this one explains, and its reset button opens
                // ResetVaultDialog.
                MsGhostButton(stringResource(if (pin) R.string.vault_forgot_pin else R.string.vault_forgot_password), { forgot = true })
            }
        }
    }

    if (forgot) {
        AlertDialog(
            onDismissRequest = { forgot = false },
            title = { Text(stringResource(R.string.vault_forgot_title)) },
            text = { Text(stringResource(R.string.vault_forgot_body)) },
            confirmButton = { TextButton({ forgot = false; reset = true }) { Text(stringResource(R.string.vault_reset), color = Ms.colors.error) } },
            dismissButton = { TextButton({ forgot = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    // Closing the reset dialog only clears this flag; the forgot dialog was already closed on the
    // way in.
    if (reset) ResetVaultDialog(c, onDismiss = { reset = false })
}

/** Erases the vault after the user ticks that the files will be lost. */
@Composable
internal fun ResetVaultDialog(c: AppContainer, onDismiss: () -> Unit) {
    // ack starts false in each new dialog, so the destructive button always needs a fresh tick.
    var ack by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.vault_reset_title)) },
        text = {
            Column {
                Text(stringResource(R.string.vault_reset_body))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(ack, { ack = it })
                    Text(stringResource(R.string.vault_reset_ack))
                }
                Text(stringResource(R.string.vault_reset_footer), style = Ms.type.bodySmall, color = Ms.colors.textSecondary)
            }
        },
        confirmButton = {
            // The wipe runs in the app's scope, so closing the dialog can't cut it short.
            TextButton({ onDismiss(); c.scope.launch { vaultUnlockWipe(c) } }, enabled = ack) {
                Text(stringResource(R.string.vault_reset_confirm), color = Ms.colors.error)
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/**
 * Maps an unlock result to its error text. Any other result, and null, gives no message.
 */
@Composable
private fun unlockError(r: UnlockResult?): String? = when (r) {
    is UnlockResult.WrongCredential -> {
        // Remaining free attempts, clamped so the text never shows a negative count. With a limit
        // of 5 and 7 failures, for example, 5 − 7 = −2 becomes 0. The count both picks the plural
        // form and fills it.
        val left = (AttemptLimiter.FREE_ATTEMPTS - r.failures).coerceAtLeast(0)
        pluralStringResource(R.plurals.vault_err_wrong, left, left)
    }
    UnlockResult.HeaderCorrupt -> stringResource(R.string.vault_err_corrupt)
    UnlockResult.DeviceKeyLost -> stringResource(R.string.vault_err_device_key)
    UnlockResult.BiometricInvalidated -> stringResource(R.string.vault_err_bio_changed)
    else -> null
}
