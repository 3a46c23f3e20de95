/*
 * Checks a typed credential with the vault manager and stores the outcome, then clears the input
 * and the busy flag.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer
import com.raldarel.app.feature.vault.data.UnlockResult

internal suspend fun vaultUnlockSubmit(
    c: AppContainer,
    value: MutableState<String>,
    result: MutableState<UnlockResult?>,
    working: MutableState<Boolean>,
) {
    result.value = c.vaultManager.unlock(value.value.toCharArray())
    value.value = ""
    working.value = false
}
