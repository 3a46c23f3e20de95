package com.raldarel.app.core.security

/**
 * Wrong-guess backoff: no delay for the first [FREE_ATTEMPTS] failures, then an
 * exponentially growing lockout capped at one hour.
 */
object AttemptLimiter {
    /** Free failures before backoff starts. */
    const val FREE_ATTEMPTS = 5
    private const val BASE_MS = 30_000L
    private const val MAX_MS = 60 * 60_000L

    /** Lockout duration for a streak of [failures] consecutive wrong guesses. */
    fun lockoutMillis(failures: Int): Long {
        if (failures < FREE_ATTEMPTS) return 0L
        // At 5 failures the lockout is 30 s, at 6 it is 60 s, and at 7 it is 120 s. At 12, 30 s ×
        // 128 = 64 min, so the one-hour cap applies. Fewer than 5 failures give 0.
        val exp = (failures - FREE_ATTEMPTS).coerceAtMost(10) // guard shift overflow
        return (BASE_MS shl exp).coerceAtMost(MAX_MS)
    }
}
