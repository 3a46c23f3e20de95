package com.raldarel.app.core.security

/**
 * Software (non-Android-Keystore) DeviceKeyWrapper.
 * A random 256-bit wrap key held in process memory, used to AEAD-wrap key material.
 */
class SoftwareKeyWrapper(private val key: ByteArray = Aead.random(32)) : DeviceKeyWrapper {
    /**
     * Blobs sealed with any other AAD will not open here.
     */
    private val aad = "device-wrap".encodeToByteArray()

    override fun wrap(plain: ByteArray): ByteArray = Aead.seal(key, plain, aad)

    /**
     * With the default random key, blobs sealed by another instance cannot be unwrapped.
     */
    @Throws(CorruptDataException::class)
    override fun unwrap(blob: ByteArray): ByteArray = Aead.open(key, blob, aad)
}
