package com.raldarel.app.core.security

import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Streaming AES-256-GCM encryption in fixed-size chunks.
 *
 * Format (v1):
 * ```
 * magic "MSE1"(4) | ver(1) | chunkSize(4) | baseNonce7(7) | wrappedDekLen(2) | wrappedDek
 * then per chunk: GCM(ciphertext ++ tag)
 *   nonce = baseNonce7(7) ++ counter(4, big-endian) ++ last-flag(1)   // never reused for one DEK
 *   AAD  = the header above (binds chunk size and DEK wrap)
 * ```
 * The DEK is sealed under the KEK with AAD "MSE1" ++ "dek" ++ baseNonce7.
 * Only full-size chunks are emitted while buffering (a chunk is flushed when the NEXT byte
 * arrives), so the LAST flag is set unambiguously on [close] without holding two buffers.
 */
class EncryptingOutputStream @Throws(IOException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class) constructor(
    private val out: OutputStream,
    kek: ByteArray,
    private val chunkSize: Int = ChunkedAead.DEFAULT_CHUNK,
) : OutputStream() {

    /** Total plaintext bytes consumed so far. */
    var plaintextBytes: Long = 0
        private set

    /**
     * A fresh random DEK per stream means nonces only need to be unique within this one stream.
     */
    private val dek = Aead.random(Aead.KEY_BYTES)
    private val prefix = Aead.random(7)
    private val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    private val key = SecretKeySpec(dek, "AES")
    private var index = 0
    private var buf = ByteArray(chunkSize)
    private var len = 0
    private var closed = false
    private val header: ByteArray

    init {
        // The AAD ties the wrapped DEK to this stream's prefix, so unsealing it under a different
        // prefix fails.
        val wrapped = Aead.seal(
            kek, dek,
            byteArrayOf(77, 83, 69, 49) + "dek".toByteArray(Charsets.UTF_8) + prefix,
        )
        header = ByteBuffer.allocate(4 + 1 + 4 + 7 + 2 + wrapped.size)
            .put(byteArrayOf(77, 83, 69, 49)).put(ChunkedAead.VERSION)
            .putInt(chunkSize)
            .put(prefix)
            .putShort(wrapped.size.toShort())
            .put(wrapped).array()
        out.write(header)
    }

    private fun emit(last: Boolean) {
        // 7 + 4 + 1 = 12-byte GCM nonce; the flag makes the final chunk's nonce differ from a
        // middle chunk with the same index.
        val nonce = ByteBuffer.allocate(Aead.NONCE_BYTES)
            .put(prefix).putInt(index).put(if (last) 1 else 0).array()
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(header)
        out.write(cipher.doFinal(buf, 0, len))
        index++
        len = 0
    }

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, n: Int) {
        check(!closed)
        var o = off
        var remaining = n
        while (remaining > 0) {
            // Emitting only when more input arrives means exactly 65536 bytes yields one chunk
            // marked last, while 65537 yields a full non-last chunk plus a 1-byte last one.
            if (len == chunkSize) emit(last = false) // more input follows -> definitely not last
            val take = minOf(remaining, chunkSize - len)
            System.arraycopy(b, o, buf, len, take)
            len += take
            o += take
            remaining -= take
            plaintextBytes += take
        }
    }

    override fun flush() = out.flush()

    /** Finalizes the stream (always emits a last chunk — possibly empty, e.g. for empty files). */
    override fun close() {
        if (closed) return
        try {
            // Runs even when len is 0, so empty input still produces the header plus one tag-only
            // chunk.
            emit(last = true)
            out.flush()
        } finally {
            closed = true
            dek.fill(0)
            buf.fill(0)
            out.close()
        }
    }
}
