package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.security.CredentialPolicy

internal suspend fun changeCredentialSubmit(
    container: AppContainer,
    current: MutableState<String>,
    kind: MutableState<CredentialPolicy.Kind>,
    newSecret: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<Int?>,
    confirm: MutableState<String>,
) {
    val ok = container.vaultManager.changeCredential(
        current.value.toCharArray(),
        kind.value,
        newSecret.value.toCharArray(),
    )
    if (ok) done.value = true else error.value = R.string.vault_reauth_wrong
    // Fields are cleared on both success and failure, so typed credentials don't stay in the
    // fields; confirm is only cleared, never passed.
    current.value = ""
    newSecret.value = ""
    confirm.value = ""
}
