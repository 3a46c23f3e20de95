/*
 * Checks the typed credential; on a match it records the reauth time before calling onSuccess, and
 * otherwise flags it as wrong.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer

internal suspend fun reauthSubmit(
    container: AppContainer,
    onSuccess: () -> Unit,
    value: MutableState<String>,
    wrong: MutableState<Boolean>,
    working: MutableState<Boolean>,
) {
    if (container.vaultManager.verify(value.value.toCharArray())) {
        container.session.setLastReauthAt(System.currentTimeMillis())
        onSuccess()
    } else {
        wrong.value = true
    }
    // The field is cleared and working is reset on both outcomes.
    value.value = ""
    working.value = false
}
