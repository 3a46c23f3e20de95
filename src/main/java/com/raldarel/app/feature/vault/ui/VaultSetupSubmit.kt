package com.raldarel.app.feature.vault.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer
import com.raldarel.app.core.security.CredentialPolicy

/** Create the vault credential. Once the secret is stored the vault is
 *  configured: move to the biometric opt-in when the device supports it,
 *  otherwise straight to the setup guide. */
internal suspend fun vaultSetupSubmit(
    c: AppContainer,
    ctx: Context,
    kind: MutableState<CredentialPolicy.Kind>,
    first: MutableState<String>,
    second: MutableState<String>,
    working: MutableState<Boolean>,
    step: MutableState<SetupStep>,
) {
    // If setup throws, the fields, the working flag and the step keep their current values.
    c.vaultManager.setup(kind.value, first.value.toCharArray())
    // Once setup returns, both entries are cleared so the typed secret no longer sits in Compose
    // state.
    first.value = ""; second.value = ""
    working.value = false
    step.value = if (Biometric.available(ctx)) SetupStep.BIOMETRIC else SetupStep.GUIDE
}
