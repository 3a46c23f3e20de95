package com.raldarel.app.core.security

import kotlinx.serialization.Serializable

/**
 * Argon2id cost parameters.
 */
@Serializable
data class KdfParams(
    val algorithm: String = "argon2id",
    val memoryKiB: Int,
    val iterations: Int,
    val parallelism: Int,
) {
    companion object {
        val VAULT = KdfParams(memoryKiB = 32 * 1024, iterations = 3, parallelism = 1)

        /**
         * 64 MiB is the upper limit Kdf.validate accepts; raising it would make derive reject
         * BACKUP.
         */
        val BACKUP = KdfParams(memoryKiB = 64 * 1024, iterations = 3, parallelism = 1)

        /** Fast, for tests only — never use for real protection. */
        val TEST = KdfParams(memoryKiB = 1024, iterations = 1, parallelism = 1)
    }
}
