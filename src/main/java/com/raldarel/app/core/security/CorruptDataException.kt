package com.raldarel.app.core.security

import java.io.IOException

/**
 * Ciphertext failed its integrity check (AEAD tag mismatch, truncation, or a
 * tampered header). Never raised for wrong-key — that is [WrongKeyException].
 */
class CorruptDataException(message: String, cause: Throwable? = null) : IOException(message, cause)
