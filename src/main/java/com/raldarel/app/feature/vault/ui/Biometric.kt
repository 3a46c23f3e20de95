/*
 * Checks for and runs a strong-biometric prompt bound to a Cipher the caller supplies, handing the
 * authenticated Cipher back through callbacks. Callers can check available first. authenticate
 * wraps the cipher in a CryptoObject, and the prompt's callback runs on the activity's main
 * executor: on success it returns the cipher taken from the result, and on error it forwards the
 * error.
 */
package com.raldarel.app.feature.vault.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher

/** Thin wrapper over the androidx biometric prompt, operating on a CryptoObject. */
object Biometric {
    /**
     * True only when strong biometrics can be used now; any other status, such as no hardware or
     * none enrolled, gives false.
     */
    fun available(ctx: Context): Boolean =
        BiometricManager.from(ctx)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(
        activity: FragmentActivity,
        cipher: Cipher,
        title: String,
        subtitle: String,
        negative: String,
        onSuccess: (Cipher) -> Unit,
        onError: (code: Int, message: CharSequence) -> Unit,
    ) {
        val prompt = BiometricPrompt(
            activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val authed = result.cryptoObject?.cipher
                    // A success whose result carries no cipher is reported as an error with code
                    // -1 and an empty message.
                    if (authed != null) onSuccess(authed) else onError(-1, "")
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                    onError(errorCode, errString)
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negative)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG,
            )
            .setConfirmationRequired(false)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
