package com.raldarel.app.core.security

import java.nio.CharBuffer
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/** Argon2id key derivation (BouncyCastle). Derived keys are returned as raw bytes the caller
 *  must wipe; the password bytes are wiped before returning. */
object Kdf {

    const val SALT_BYTES = 16

    private const val TYPE = Argon2Parameters.ARGON2_id
    private const val VERSION = Argon2Parameters.ARGON2_VERSION_13
    private const val OUTPUT_BYTES = 32

    /** Bounds recorded parameters before they can drive memory/time/CPU use. */
    fun validate(params: KdfParams) {
        require(params.algorithm == "argon2id") { "unsupported KDF ${params.algorithm}" }
        // Allows 1–64 MiB, 1–3 passes, 1–4 lanes; every preset in KdfParams fits inside.
        require(params.memoryKiB in 1024..65_536 && params.iterations in 1..3 && params.parallelism in 1..4) {
            "KDF parameters exceed the supported resource budget"
        }
    }

    /** Derives a 32-byte key from the UTF-8 encoding of [secret]. */
    fun derive(secret: CharArray, salt: ByteArray, params: KdfParams): ByteArray {
        // Validated here too, so no caller can derive with unchecked parameters.
        validate(params)
        val pwd = toUtf8(secret)
        try {
            val gen = Argon2BytesGenerator()
            gen.init(
                Argon2Parameters.Builder(TYPE)
                    .withVersion(VERSION)
                    .withSalt(salt)
                    .withMemoryAsKB(params.memoryKiB)
                    .withIterations(params.iterations)
                    .withParallelism(params.parallelism)
                    .build()
            )
            return ByteArray(OUTPUT_BYTES).also { gen.generateBytes(pwd, it) }
        } finally {
            // Only the password bytes are wiped; the returned key belongs to the caller.
            pwd.fill(0)
        }
    }

    private fun toUtf8(chars: CharArray): ByteArray {
        // The default encoder reports malformed input, so an unpaired surrogate throws instead of
        // being replaced.
        val bb = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(chars))
        return ByteArray(bb.remaining()).also {
            bb.get(it)
            // The backing array may be longer than the encoded bytes; it is wiped whole.
            if (bb.hasArray()) bb.array().fill(0) // wipe the encoder's intermediate copy
        }
    }
}
