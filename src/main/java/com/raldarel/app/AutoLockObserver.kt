/*
 * Handles both lifecycle callbacks. On stop, it schedules a lock job on the container scope. On
 * start, it cancels that job and locks at once if the time spent away reached the timeout. A
 * backgroundedAt value of 0 marks either a hold-open window or no recorded stop, and onStart then
 * skips the check.
 */
package com.raldarel.app

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Locks the vault once the app has stayed in the background past the auto-lock timeout. */
internal class AutoLockObserver(val c: AppContainer) : DefaultLifecycleObserver {
    private var pendingLock: Job? = null

    override fun onStop(owner: LifecycleOwner) {
        // Cancelling first ensures that repeated stops leave only one pending lock.
        pendingLock?.cancel()
        val s = c.session
        if (!s.isUnlocked) return  // nothing to do
        val held = s.holdOpen
        // Storing 0 while held keeps onStart from locking on elapsed time.
        s.backgroundedAt = if (held) 0 else SystemClock.elapsedRealtime()
        pendingLock = c.scope.launch {
            // For example, autoLockSeconds of 30 gives a 30000 ms delay. A negative value clamps
            // to 0 and locks right away.
            val delayMs = if (held) s.holdRemainingMillis()
            else (c.settings.current().autoLockSeconds.coerceAtLeast(0)) * 1000L
            delay(delayMs)
            s.lock()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        pendingLock?.cancel()
        c.telemetry.markActive()
        val s = c.session
        s.holdOpen = false  // hold window (if any) has ended
        val since = s.backgroundedAt
        s.backgroundedAt = 0
        if (!s.isUnlocked || since == 0L) return
        c.scope.launch {
            val policy = c.settings.current()
            val threshold = policy.autoLockSeconds.coerceAtLeast(0)
            val awayMs = SystemClock.elapsedRealtime() - since
            // For example, with a threshold of 60 seconds, being away 61000 ms (at least 60000)
            // locks the vault.
            if (awayMs >= threshold * 1000L) {
                s.lock()
            }
        }
    }
}
