package com.raldarel.app.core.security

import java.util.Arrays

/**
 * Rules applied when a new credential is chosen (setup / change).
 */
object CredentialPolicy {
    const val MIN_PIN = 6

    const val MIN_PASSWORD = 8

    const val MIN_BACKUP_PASSWORD = 10

    enum class Kind { PIN, PASSWORD }

    enum class Problem { TOO_SHORT, TOO_SIMPLE, MISMATCH }

    /** First problem with a new credential, or null if it is acceptable. */
    fun check(kind: Kind, value: CharArray, confirm: CharArray): Problem? {
        // Length is checked first, so a short entry reports TOO_SHORT even when it also mismatches
        // its confirmation.
        val min = if (kind == Kind.PIN) MIN_PIN else MIN_PASSWORD
        if (value.size < min) return Problem.TOO_SHORT
        // The digit test short-circuits, so isTrivialPin only ever sees ASCII-range digit input
        // from here.
        if (kind == Kind.PIN && (value.all { it.isDigit() } == false || isTrivialPin(value))) {
            return Problem.TOO_SIMPLE
        }
        if (!Arrays.equals(value, confirm)) return Problem.MISMATCH
        return null
    }

    /** Stricter floor for a password that can end up in a portable backup. */
    fun checkBackupPassword(value: CharArray, confirm: CharArray): Problem? {
        if (value.size < MIN_BACKUP_PASSWORD) return Problem.TOO_SHORT
        // Needs at least 4 distinct characters, e.g. "abababababab" has 2 and fails.
        if (value.toSet().size < 4) return Problem.TOO_SIMPLE // not just "aaaaaaaaaa"
        if (!Arrays.equals(value, confirm)) return Problem.MISMATCH
        return null
    }

    // A PIN of one repeated digit, or a straight ascending/descending run (wrapping 9 -> 0),
    // counts as trivial.
    fun isTrivialPin(pin: CharArray): Boolean {
        val digits = pin.map { it - '0' }
        val allSame = digits.toSet().size == 1
        // (a + 1) % 10 wraps, so "890123" counts as ascending; (a + 9) % 10 is a - 1, so "210987"
        // is descending.
        val ascending = digits.zipWithNext().all { (a, b) -> b == (a + 1) % 10 }
        val descending = digits.zipWithNext().all { (a, b) -> b == (a + 9) % 10 }
        return allSame || ascending || descending
    }
}
