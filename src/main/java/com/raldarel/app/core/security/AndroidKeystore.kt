/*
 * Keeps two AES-256 GCM keys in the Android Keystore: one that needs strong biometric
 * authentication and one usable without any. Keys are found by alias and generated on demand,
 * first asking for StrongBox backing and retrying without it if that throws. Each encrypt cipher
 * for the biometric path deletes and regenerates its key, so only the IV from the latest
 * encryption can be decrypted, and decryption never creates a key. The device wrapper stores the
 * keystore-chosen IV in front of each blob and reads it back on unwrap.
 */
package com.raldarel.app.core.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The two Android Keystore keys: a biometric-bound key and an auth-free device
 * key. StrongBox is requested only on P+ behind the SDK_INT guard.
 */
object AndroidKeystore {
    private const val PROVIDER = "AndroidKeyStore"
    private const val BIO_ALIAS = "raldarel.vault.biometric.v1"
    private const val DEVICE_ALIAS = "raldarel.vault.device.v1"

    /**
     * Each call builds a new instance, and load(null) must run before any entry can be read or
     * deleted.
     */
    private fun ks(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    private fun generateSpec(
        alias: String,
        userAuth: Boolean,
        strongBox: Boolean,
    ): KeyGenParameterSpec =
        KeyGenParameterSpec
            .Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .apply {
                // Once a new biometric is enrolled the key becomes permanently unusable, so
                // decryption fails until a fresh encrypt cipher regenerates it.
                if (userAuth) {
                    setUserAuthenticationRequired(true)
                    setInvalidatedByBiometricEnrollment(true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Authentication required for every use of the key, by the same strong
                        // biometric the prompt accepts (Biometric.authenticate).
                        setUserAuthenticationParameters(
                            0,
                            KeyProperties.AUTH_BIOMETRIC_STRONG,
                        )
                    } else {
                        // Before R, a validity of -1 means authentication is needed for every
                        // single use of the key.
                        @Suppress("DEPRECATION")
                        setUserAuthenticationValidityDurationSeconds(-1)
                    }
                }
                // StrongBox is requested only when the caller asks for it and the device runs API
                // 28 or later.
                if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setIsStrongBoxBacked(true)
                }
            }.build()

    @Suppress("TooGenericExceptionCaught")
    private fun generate(alias: String, userAuth: Boolean): SecretKey {
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        try {
            // If this StrongBox attempt throws anything, the catch block generates again without
            // StrongBox, and an exception from that second try propagates.
            kg.init(generateSpec(alias, userAuth, strongBox = true))
            return kg.generateKey()
        } catch (e: Exception) {
            // StrongBox may be unavailable (pre-P, emulators, devices without
            // it); retry with a key that isn't StrongBox-backed.
            val strongBoxUnavailable =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    (e is StrongBoxUnavailableException || e.cause is StrongBoxUnavailableException)
            kg.init(generateSpec(alias, userAuth, strongBox = false))
            return kg.generateKey()
        }
    }

    private fun key(
        alias: String,
        userAuth: Boolean,
        create: Boolean,
    ): SecretKey? {
        // Keystore keys take a null password, and the safe cast yields null when the alias is
        // absent or not a secret key.
        val existing = ks().getKey(alias, null) as? SecretKey
        if (existing != null) return existing
        return if (create) generate(alias, userAuth) else null
    }

    // ---- biometric -----------------------------------------------------------

    /** Fresh key + a cipher the caller threads through BiometricPrompt. */
    fun biometricEncryptCipher(): Cipher {
        // Always start from a freshly generated key.
        runCatching { ks().deleteEntry(BIO_ALIAS) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        val key = generate(BIO_ALIAS, userAuth = true)
        // Randomized encryption is required, so no IV is passed in; the caller must read c.iv
        // after encrypting and keep it for biometricDecryptCipher.
        c.init(Cipher.ENCRYPT_MODE, key) // keystore generates a random IV
        return c
    }

    /** Existing key + the caller's stored IV. */
    fun biometricDecryptCipher(iv: ByteArray): Cipher {
        val key = key(BIO_ALIAS, userAuth = true, create = false) ?: error("biometric key missing")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return c
    }

    fun deleteBiometricKey() {
        runCatching { ks().deleteEntry(BIO_ALIAS) }
    }

    // ---- device (auth-free) --------------------------------------------------

    /** Wraps and unwraps with the auth-free device key. */
    val deviceWrapper: DeviceKeyWrapper =
        object : DeviceKeyWrapper {
            override fun wrap(plain: ByteArray): ByteArray {
                // Passing create = true means the first wrap generates the device key.
                val key = key(DEVICE_ALIAS, userAuth = false, create = true)
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.ENCRYPT_MODE, key)
                return c.iv + c.doFinal(plain) // 12-byte IV || ciphertext||tag
            }

            override fun unwrap(blob: ByteArray): ByteArray {
                val key = key(DEVICE_ALIAS, userAuth = false, create = false) ?: error("device key missing")
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                // The first 12 bytes are the IV and the rest is ciphertext plus a 16-byte tag, so
                // a 20-byte secret wraps to 12 + 20 + 16 = 48 bytes.
                c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
                return c.doFinal(blob, 12, blob.size - 12)
            }
        }

    /**
     * Each deletion is caught on its own, so a failure removing the biometric key still lets the
     * device key be deleted.
     */
    fun deleteAll() {
        runCatching { ks().deleteEntry(BIO_ALIAS) }
        runCatching { ks().deleteEntry(DEVICE_ALIAS) }
    }
}
