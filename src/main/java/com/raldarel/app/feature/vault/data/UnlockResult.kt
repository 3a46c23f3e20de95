/*
 * Sealed set of unlock outcomes, so a when over them is exhaustive; wrong-credential results carry
 * a failure count and lockout time.
 */
package com.raldarel.app.feature.vault.data

sealed interface UnlockResult {
    data object Success : UnlockResult

    data class WrongCredential(
        val failures: Int,
        val lockedUntil: Long,
    ) : UnlockResult

    data class LockedOut(
        val until: Long,
    ) : UnlockResult

    data object BiometricInvalidated : UnlockResult

    data object HeaderCorrupt : UnlockResult

    data object DeviceKeyLost : UnlockResult
}
