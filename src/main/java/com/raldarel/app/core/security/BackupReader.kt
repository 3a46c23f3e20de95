/*
 * Reads an archive laid out as a header (magic, version, length-prefixed JSON KDF parameters,
 * salt, 16-byte id), a sealed check value, item records and a sealed end record. Callers must call
 * readHeader, then unlock, then next until it returns null. Each sealed record is opened with
 * associated data built from the archive id, a label and, for items, the running index. Item
 * content is decrypted by ChunkedAead through a length-bounded view while being hashed with
 * SHA-256, then compared with the item's sealed hash. Any EOFException is reported as
 * CorruptDataException.
 */
package com.raldarel.app.core.security

import java.io.DataInputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.DigestOutputStream
import java.security.MessageDigest
import javax.crypto.AEADBadTagException

/**
 * Reads and verifies a [BackupWriter] archive. Two-pass by design: call
 * [readHeader] + [unlock] to check the password before streaming anything.
 */
public class BackupReader(input: InputStream) : AutoCloseable {
    private val inp = DataInputStream(input)
    private val chunked = ChunkedAead()
    private lateinit var params: KdfParams
    private lateinit var salt: ByteArray
    private lateinit var id: ByteArray
    private var key: ByteArray? = null
    /**
     * Counts verified items. It feeds each item's associated data and must match the count sealed
     * in the end record.
     */
    private var index = 0

    /** True once the end marker was read and verified. */
    public var completed: Boolean = false
        private set

    public fun readHeader(): KdfParams = try {
        val magic = ByteArray(4).also { inp.readFully(it) }
        if (!magic.contentEquals(BackupFormat.MAGIC)) throw CorruptDataException("not a RaldaRel backup")
        val v = inp.readByte().toInt()
        if (v != BackupFormat.VERSION.toInt()) throw UnsupportedVersionException(v)
        val n = inp.readUnsignedShort()
        // Caps the JSON length at 1024 of the possible 65535, so a corrupt length cannot force a
        // large allocation.
        if (n > 1024) throw CorruptDataException("bad header")
        val pj = ByteArray(n).also { inp.readFully(it) }
        params = try {
            BackupFormat.json.decodeFromString<KdfParams>(pj.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            throw CorruptDataException("bad parameters", e)
        }
        try {
            Kdf.validate(params)
        } catch (e: IllegalArgumentException) {
            throw CorruptDataException("unsupported KDF resource cost", e)
        }
        salt = ByteArray(Kdf.SALT_BYTES).also { inp.readFully(it) }
        id = ByteArray(16).also { inp.readFully(it) }
        params
    } catch (e: EOFException) {
        throw CorruptDataException("backup truncated", e)
    }

    /** Derives the key and verifies the check value. Throws [WrongKeyException]. */
    public fun unlock(password: CharArray) {
        // Both a tag failure and a wrong check value become WrongKeyException. The key is stored
        // only on success, so next keeps failing until unlock succeeds.
        val k = Kdf.derive(password, salt, params)
        try {
            val check = Aead.open(k, readSealed(), BackupFormat.aad(id, "check"))
            if (!check.contentEquals(BackupFormat.CHECK)) throw WrongKeyException()
            key = k
        } catch (e: AEADBadTagException) {
            k.fill(0)
            throw WrongKeyException()
        }
    }

    private fun readSealed(): ByteArray {
        val n = inp.readInt()
        // Accepts 0 to 1048576 bytes (1 shl 20). A negative readInt is rejected by the same range
        // test.
        if (n !in 0..(1 shl 20)) throw CorruptDataException("bad record length")
        return ByteArray(n).also { inp.readFully(it) }
    }

    /**
     * Reads the next item, or null after the verified end marker. Entry content
     * streams to a sink obtained from [sink] and is hash-checked before item
     * metadata is returned.
     */
    public fun next(
        sink: (BackupItemMeta) -> OutputStream,
        onProgress: (Long) -> Unit = {},
    ): BackupItemMeta? = try {
    val k = key ?: error("unlock first")
    when (val type = inp.readUnsignedByte()) {
        BackupFormat.TYPE_ITEM -> {
            val meta = try {
                BackupFormat.json.decodeFromString<BackupItemMeta>(
                    Aead.open(k, readSealed(), BackupFormat.aad(id, index, "meta")).toString(Charsets.UTF_8),
                )
            } catch (e: AEADBadTagException) {
                throw CorruptDataException("item $index metadata invalid", e)
            }
            val plainLen = inp.readLong()
            if (plainLen < 0) throw CorruptDataException("bad length")
            // plainLen counts plaintext bytes, and streamLength turns it into the ciphertext size.
            // Bounded stops decryption from reading into the following hash record.
            val bounded = Bounded(inp, BackupFormat.streamLength(plainLen))
            val md = MessageDigest.getInstance("SHA-256")
            // The sink is closed even if decryption throws. Content reaches it before the hash is
            // checked, so callers must discard its output whenever next throws.
            sink(meta).use { out ->
                chunked.decrypt(bounded, DigestOutputStream(out, md), k, onProgress)
            }
            // A nonzero remainder means decryption finished without consuming all of the declared
            // ciphertext.
            if (bounded.remaining != 0L) throw CorruptDataException("item $index length mismatch")
            val expected = try {
                Aead.open(k, readSealed(), BackupFormat.aad(id, index, "hash"))
            } catch (e: AEADBadTagException) {
                throw CorruptDataException("item $index hash invalid", e)
            }
            if (!MessageDigest.isEqual(expected, md.digest())) throw CorruptDataException("item $index content mismatch")
            index++
            meta
        }
        BackupFormat.TYPE_END -> {
            val end = try {
                Aead.open(k, readSealed(), BackupFormat.aad(id, "end"))
            } catch (e: AEADBadTagException) {
                throw CorruptDataException("end record invalid", e)
            }
            // Reads the count as a big-endian Int, the ByteBuffer default. For example, after
            // three items index is 3, so an archive with a dropped item record fails here.
            if (ByteBuffer.wrap(end).int != index) throw CorruptDataException("item count mismatch")
            completed = true
            null
        }
        else -> throw CorruptDataException("unknown record $type")
    }
    } catch (e: EOFException) {
        throw CorruptDataException("backup truncated", e)
    }

    override fun close() {
        // Zeroes the key only if unlock succeeded, then closes the wrapped input.
        key?.fill(0)
        inp.close()
    }

    /** Exposes exactly a known ciphertext length without closing the archive. */
    private class Bounded(input: InputStream, var remaining: Long) : FilterInputStream(input) {
        override fun read(): Int {
            if (remaining <= 0) return -1
            return super.read().also { if (it >= 0) remaining-- }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0) return -1
            // With remaining = 10 and len = 8192, at most 10 bytes are read. Once remaining
            // reaches 0, every later read returns -1.
            val n = super.read(b, off, minOf(len.toLong(), remaining).toInt())
            if (n > 0) remaining -= n
            return n
        }

        /**
         * Closing is a no-op, so closing this view leaves the archive stream open for the next
         * record.
         */
        override fun close() = Unit
    }
}
