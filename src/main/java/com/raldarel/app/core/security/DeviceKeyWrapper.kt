/*
 * Declares a byte-array wrap and unwrap pair under a device key, so callers can store key material
 * in wrapped form and recover it later without seeing how the key is held.
 */
package com.raldarel.app.core.security

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Wraps and unwraps key material with a device-bound key.
 */
interface DeviceKeyWrapper {
    /** Wraps [plain]. */
    fun wrap(plain: ByteArray): ByteArray

    /** Unwraps [blob]. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun unwrap(blob: ByteArray): ByteArray
}
