package com.raldarel.app.core.security

import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Writes an encrypted backup archive (see [BackupFormat]). Single pass,
 * streaming: the media size must be known up front.
 */
public class BackupWriter(
    output: OutputStream,
    password: CharArray,
    params: KdfParams = KdfParams.BACKUP,
) : AutoCloseable {
    private val out = DataOutputStream(output)
    private val id = Aead.random(16)
    private val chunked = ChunkedAead()
    private val key: ByteArray
    private var index = 0
    private var finished = false

    /**
     * Writes the header in the exact order readHeader expects, followed by the sealed check record
     * that unlock verifies.
     */
    init {
        val salt = Aead.random(Kdf.SALT_BYTES)
        key = Kdf.derive(password, salt, params)
        val p = BackupFormat.json.encodeToString(params).toByteArray()
        out.write(BackupFormat.MAGIC)
        out.writeByte(BackupFormat.VERSION.toInt())
        // The reader rejects a parameter JSON longer than 1024 bytes.
        out.writeShort(p.size)
        out.write(p)
        out.write(salt)
        out.write(id)
        writeSealed(Aead.seal(key, BackupFormat.CHECK, BackupFormat.aad(id, "check")))
    }

    private fun writeSealed(b: ByteArray) {
        out.writeInt(b.size)
        out.write(b)
    }

    /**
     * Adds one item. [size] is the exact number of [data] bytes. [data] is
     * not closed — the caller owns its lifetime.
     */
    public fun addItem(
        meta: BackupItemMeta,
        size: Long,
        data: InputStream,
        onProgress: (Long) -> Unit = {},
    ) {
        check(!finished)
        out.writeByte(BackupFormat.TYPE_ITEM)
        writeSealed(
            Aead.seal(
                key,
                BackupFormat.json.encodeToString(meta).toByteArray(),
                BackupFormat.aad(id, index, "meta"),
            ),
        )
        // The reader derives the ciphertext length from this value, so it must match the data
        // exactly.
        out.writeLong(size)
        val plainDigest = MessageDigest.getInstance("SHA-256")
        val written = chunked.encrypt(
            DigestInputStream(data, plainDigest),
            NonClosing(out),
            key,
            onProgress,
        )
        // The item's bytes are already in the output, so after this exception the archive cannot
        // be completed.
        if (written != size) {
            throw IOException("item size changed while writing backup ($written != $size)")
        }
        // The digest covers the plaintext as it was actually read, not as it was declared.
        val authenticatedDigest = plainDigest.digest()
        writeSealed(Aead.seal(key, authenticatedDigest, BackupFormat.aad(id, index, "hash")))
        index++
    }

    /** Writes the authenticated end marker binding the item count. */
    public fun finish() {
        if (finished) return
        out.writeByte(BackupFormat.TYPE_END)
        val count = ByteBuffer.allocate(4).putInt(index).array()
        writeSealed(Aead.seal(key, count, BackupFormat.aad(id, "end")))
        out.flush()
        finished = true
    }

    public val count: Int
        get() = index

    /**
     * Does not call finish or close the output. Without finish, the reader reports the archive as
     * truncated.
     */
    override fun close() {
        key.fill(0)
        out.flush()
    }

    /** Forwards writes but only flushes on close, so the archive stream stays open. */
    private class NonClosing(private val o: OutputStream) : OutputStream() {
        override fun write(b: Int) = o.write(b)

        override fun write(b: ByteArray, off: Int, len: Int) = o.write(b, off, len)

        override fun flush() = o.flush()

        /**
         * Closing only flushes, so the archive stream stays usable.
         */
        override fun close() = o.flush()
    }
}
