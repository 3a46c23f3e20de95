/*
 * Finishes a biometric unlock by passing the authenticated cipher to the vault manager and writing
 * the outcome into Compose state.
 */
package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer
import com.raldarel.app.feature.vault.data.UnlockResult
import javax.crypto.Cipher

internal suspend fun vaultUnlockBiometric(
    c: AppContainer,
    cipher: Cipher,
    result: MutableState<UnlockResult?>,
    bioEnabled: MutableState<Boolean>,
) {
    result.value = c.vaultManager.completeBiometricUnlock(cipher)
    // An invalidated biometric result switches biometric unlock off.
    if (result.value == UnlockResult.BiometricInvalidated) bioEnabled.value = false
}
