package com.raldarel.app.core.security

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM authenticated encryption. [seal] prepends a fresh random 12-byte
 * nonce; [open] splits it off. [aad] binds the ciphertext to its context so a
 * blob can't be silently swapped between contexts. A wrong key or tampered
 * bytes fail GCM tag verification.
 */
object Aead {
    const val NONCE_BYTES = 12
    const val TAG_BYTES = 16 // 128-bit tag
    const val KEY_BYTES = 32 // AES-256
    private val rng = SecureRandom()

    fun random(n: Int): ByteArray = ByteArray(n).also(rng::nextBytes)

    /** @return nonce || ciphertext || tag */
    fun seal(
        key: ByteArray,
        plaintext: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        require(key.size == KEY_BYTES) { "AES-256 key required" }
        // A nonce must never repeat under the same key, or GCM loses both confidentiality and
        // authenticity.
        val nonce = random(NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        // open must pass identical AAD bytes, or the tag check fails.
        cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plaintext)
    }

    /** @throws CorruptDataException if [sealed] is too short to hold a nonce and tag. */
    @Throws(CorruptDataException::class)
    fun open(
        key: ByteArray,
        sealed: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        require(key.size == KEY_BYTES) { "AES-256 key required" }
        // 12 + 16 = 28 bytes is the shortest valid blob, because even an empty plaintext carries a
        // nonce and tag. Anything shorter would give doFinal a negative length.
        if (sealed.size < NONCE_BYTES + TAG_BYTES) throw CorruptDataException("sealed blob too short")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BYTES * 8, sealed, 0, NONCE_BYTES),
        )
        cipher.updateAAD(aad)
        // The tag is checked before any plaintext is returned, so tampered bytes throw instead of
        // yielding data.
        return cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    }
}
