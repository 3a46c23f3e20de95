package com.raldarel.app.feature.vault.data

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The unlocked vault key for this process. [onLock] runs after every lock, so shared decrypted
 * copies are removed with the key.
 */
class VaultSession(private val onLock: () -> Unit) {
    private var vmk: ByteArray? = null
    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()
    val isUnlocked: Boolean get() = _unlocked.value

    /** elapsedRealtime when the app went to the background; 0 while held open or in front. */
    @Volatile var backgroundedAt: Long = 0

    private var holdStartedAt = 0L

    /** Keeps the vault open while a system dialog or picker the vault started is in front. */
    @Volatile var holdOpen: Boolean = false
        set(value) {
            field = value
            holdStartedAt = if (value) SystemClock.elapsedRealtime() else 0L
        }

    private var lastReauthAt = 0L

    /** Takes the key; the caller must not wipe it. */
    @Synchronized
    fun open(vmk: ByteArray) {
        this.vmk?.fill(0)
        this.vmk = vmk
        _unlocked.value = true
    }

    /** A copy of the key, which the caller wipes. Throws while locked. */
    @Synchronized
    fun key(): ByteArray = vmk?.copyOf() ?: throw IllegalStateException("vault is locked")

    fun lock() {
        synchronized(this) {
            vmk?.fill(0)
            vmk = null
            holdOpen = false
            lastReauthAt = 0
            _unlocked.value = false
        }
        onLock()
    }

    /** What is left of the longest hold, after which a held vault locks anyway. */
    fun holdRemainingMillis(): Long =
        if (!holdOpen) 0 else (MAX_HOLD_MS - (SystemClock.elapsedRealtime() - holdStartedAt)).coerceAtLeast(0)

    fun setLastReauthAt(epochMs: Long) {
        lastReauthAt = epochMs
    }

    private companion object {
        const val MAX_HOLD_MS = 5 * 60_000L
    }
}
