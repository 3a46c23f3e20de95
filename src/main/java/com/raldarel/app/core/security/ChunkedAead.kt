package com.raldarel.app.core.security

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Wire format (all integers big-endian):
 *
 * ```
 * [ 4 bytes ]  magic          "MSE1"
 * [ 1 byte  ]  format version 0x01
 * [ 4 bytes ]  chunk size     plaintext bytes per chunk
 * [ 7 bytes ]  file nonce     random prefix fixed per file
 * [ 2 bytes ]  wrapped-DEK length
 * [   n    ]  DEK wrapped     sealed with KEK, aad = magic+"dek"+filenonce
 * [ ...    ]  chunks...       AES-GCM(DEK, per-chunk nonce, aad = header)
 * ```
 *
 * Every chunk is sealed with its own GCM tag, so a flipped bit only
 * invalidates its own chunk. The per-chunk nonce is
 * `filenonce(7) | chunkIndex(4) | last-chunk flag(1)`; the final-chunk flag
 * makes truncation at a chunk boundary detectable.
 */
class ChunkedAead(private val chunkSize: Int = DEFAULT_CHUNK) {

    companion object {
        private val MAGIC = byteArrayOf('M'.code.toByte(), 'S'.code.toByte(), 'E'.code.toByte(), '1'.code.toByte())
        const val VERSION: Byte = 1
        const val DEFAULT_CHUNK = 64 * 1024
        private const val MAX_CHUNK = 4 * 1024 * 1024
        private const val PREFIX = 7
        private const val TAG = 16

        private fun dekAad(prefix: ByteArray): ByteArray =
            MAGIC + "dek".toByteArray() + prefix
    }

    /** Parsed envelope header. */
    data class Header(
        val chunkSize: Int,
        val noncePrefix: ByteArray,
        val wrappedDek: ByteArray,
        /** Exact header bytes, used as GCM AAD for every chunk. */
        val raw: ByteArray,
    )

    /** Encrypts [input] to [out]. Returns the number of plaintext bytes consumed. */
    fun encrypt(input: InputStream, out: OutputStream, kek: ByteArray, onProgress: (Long) -> Unit = {}): Long {
        val dek = Aead.random(Aead.KEY_BYTES)
        try {
            val prefix = Aead.random(PREFIX)
            // The DEK AAD includes the file prefix, so a wrapped key moved to another file's
            // header fails to open.
            val wrapped = Aead.seal(kek, dek, dekAad(prefix))
            val header = ByteBuffer.allocate(4 + 1 + 4 + PREFIX + 2 + wrapped.size)
                .put(MAGIC).put(VERSION).putInt(chunkSize).put(prefix)
                .putShort(wrapped.size.toShort()).put(wrapped).array()
            out.write(header)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val key = SecretKeySpec(dek, "AES")
            var current = ByteArray(chunkSize)
            var next = ByteArray(chunkSize)
            var curLen = readFully(input, current)
            var index = 0
            var total = 0L
            while (true) {
                // Reading one chunk ahead is what tells us whether the current chunk is the last,
                // so its nonce can carry the final flag. A short read means input has ended. Empty
                // input still yields one sealed empty chunk flagged as last.
                val nextLen = if (curLen == chunkSize) readFully(input, next) else 0
                val last = nextLen == 0
                cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(prefix, index, last)))
                // The whole header is authenticated with every chunk, so any header change fails
                // every chunk.
                cipher.updateAAD(header)
                out.write(cipher.doFinal(current, 0, curLen))
                total += curLen
                onProgress(total)
                if (last) break
                // Swapping the two buffers reuses them instead of allocating one per chunk.
                val swap = current
                current = next
                next = swap
                curLen = nextLen
                index++
                check(index >= 0) { "file too large" }
            }
            out.flush()
            return total
        } finally {
            // Runs on success and on failure alike.
            dek.fill(0)
        }
    }

    /** Parses the header from [input], leaving the stream at the first chunk. */
    fun readHeader(input: InputStream): Header {
        val din = DataInputStream(input)
        val fixed = ByteArray(4 + 1 + 4 + PREFIX + 2)
        try {
            din.readFully(fixed)
        } catch (e: EOFException) {
            throw CorruptDataException("missing header", e)
        }
        val bb = ByteBuffer.wrap(fixed)
        val magic = ByteArray(4).also { bb.get(it) }
        if (!magic.contentEquals(MAGIC)) throw CorruptDataException("not a RaldaRel encrypted stream")
        val version = bb.get()
        if (version != VERSION) throw UnsupportedVersionException(version.toInt())
        val chunk = bb.int
        if (chunk <= 0 || chunk > MAX_CHUNK) throw CorruptDataException("bad chunk size")
        val prefix = ByteArray(PREFIX).also { bb.get(it) }
        // The length field is unsigned 16-bit (0..65535).
        val wlen = bb.short.toInt() and 0xFFFF
        // Caps the allocation driven by an untrusted length field.
        if (wlen > 256) throw CorruptDataException("bad wrapped key")
        val wrapped = ByteArray(wlen)
        try {
            din.readFully(wrapped)
        } catch (e: EOFException) {
            throw CorruptDataException("truncated header", e)
        }
        // These are exactly the bytes encrypt wrote as its header, so the chunk AAD matches on
        // both sides.
        return Header(chunk, prefix, wrapped, fixed + wrapped)
    }

    /**
     * Any tag failure on the wrapped DEK is reported as WrongKeyException. This includes a
     * different KEK or an altered wrapped key or prefix.
     */
    private fun unwrapDek(header: Header, kek: ByteArray): ByteArray = try {
        Aead.open(kek, header.wrappedDek, dekAad(header.noncePrefix))
    } catch (e: AEADBadTagException) {
        throw WrongKeyException()
    }

    /** Decrypts [input] into [out]. Returns plaintext byte count. */
    fun decrypt(input: InputStream, out: OutputStream, kek: ByteArray, onProgress: (Long) -> Unit = {}): Long {
        val header = readHeader(input)
        val dek = unwrapDek(header, kek)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val key = SecretKeySpec(dek, "AES")
            val ctSize = header.chunkSize + TAG
            var current = ByteArray(ctSize)
            var next = ByteArray(ctSize)
            var curLen = readFully(input, current)
            // Even an empty plaintext chunk carries a 16-byte tag, so fewer bytes means the stream
            // was cut.
            if (curLen < TAG) throw CorruptDataException("truncated stream")
            var index = 0
            var total = 0L
            while (true) {
                // Only a full-size ciphertext chunk can be followed by another; a shorter one must
                // be the last.
                val nextLen = if (curLen == ctSize) readFully(input, next) else 0
                val last = nextLen == 0
                // A following chunk shorter than a GCM tag cannot be valid ciphertext.
                if (!last && nextLen < TAG) throw CorruptDataException("truncated chunk")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce(header.noncePrefix, index, last)))
                cipher.updateAAD(header.raw)
                val plain = try {
                    cipher.doFinal(current, 0, curLen)
                } catch (e: AEADBadTagException) {
                    throw CorruptDataException("integrity check failed at chunk $index", e)
                }
                out.write(plain)
                total += plain.size
                onProgress(total)
                if (last) break
                val swap = current
                current = next
                next = swap
                curLen = nextLen
                index++
            }
            out.flush()
            return total
        } finally {
            dek.fill(0)
        }
    }

    /** In-memory convenience for small payloads. */
    fun decryptToBytes(input: InputStream, kek: ByteArray): ByteArray {
        val buf = ByteArrayOutputStream()
        decrypt(input, buf, kek)
        return buf.toByteArray()
    }

    /**
     * 7-byte prefix + 4-byte index + 1 flag byte = the 12-byte GCM nonce. Index and flag keep it
     * unique per chunk within a file.
     */
    private fun nonce(prefix: ByteArray, index: Int, last: Boolean): ByteArray =
        ByteBuffer.allocate(Aead.NONCE_BYTES).put(prefix).putInt(index).put((if (last) 1 else 0).toByte()).array()

    /** Adapts [RandomAccessFile] to [InputStream] for header parsing. */
    private class RafInputStream(private val raf: RandomAccessFile) : InputStream() {
        override fun read() = raf.read()
        override fun read(b: ByteArray, off: Int, len: Int): Int = raf.read(b, off, len)
    }

    /**
     * Random-access plaintext reader over a sealed file — decrypts individual
     * chunks on demand so callers can seek without loading the whole file.
     */
    inner class RandomAccess(file: File, kek: ByteArray) : AutoCloseable {
        private val raf = RandomAccessFile(file, "r")
        private val header: Header
        private val dek: ByteArray
        private val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        private val ctChunk: Int
        private val numChunks: Long
        val plaintextSize: Long

        private var cachedIndex = -1L
        private var cached = ByteArray(0)

        init {
            // If the header, the key or a size check fails, the file is closed here: the caller gets
            // no object to close.
            try {
                // Header parsing moves the file pointer. chunk() seeks explicitly before every read.
                raf.seek(0)
                header = readHeader(RafInputStream(raf))
                dek = unwrapDek(header, kek)
                ctChunk = header.chunkSize + TAG
                val ctLen = raf.length() - header.raw.size
                if (ctLen < TAG) throw CorruptDataException("truncated stream")
                // Ceiling division. Example: chunkSize 65536 gives ctChunk 65552; ctLen 65572 gives 2
                // chunks, the last holding 20 bytes.
                numChunks = (ctLen + ctChunk - 1) / ctChunk
                val lastCt = ctLen - (numChunks - 1) * ctChunk
                if (lastCt < TAG) throw CorruptDataException("truncated final chunk")
                // Each chunk adds exactly one tag. Continuing the example: 65572 - 2 * 16 = 65540
                // plaintext bytes.
                plaintextSize = ctLen - numChunks * TAG
            } catch (e: Exception) {
                raf.close()
                throw e
            }
        }

        private fun chunk(i: Long): ByteArray {
            // Repeated reads within the same chunk reuse the decrypted plaintext instead of
            // decrypting it again.
            if (i == cachedIndex) return cached
            val offset = header.raw.size + i * ctChunk
            // Only the final chunk may be shorter than ctChunk. Its length is whatever remains in
            // the file.
            val len = if (i == numChunks - 1) (raf.length() - offset).toInt() else ctChunk
            val buf = ByteArray(len)
            raf.seek(offset)
            raf.readFully(buf)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(dek, "AES"),
                GCMParameterSpec(128, nonce(header.noncePrefix, i.toInt(), i == numChunks - 1)),
            )
            cipher.updateAAD(header.raw)
            return try {
                cipher.doFinal(buf).also { cached = it; cachedIndex = i }
            } catch (e: AEADBadTagException) {
                throw CorruptDataException("integrity check failed", e)
            }
        }

        /** Reads up to [len] plaintext bytes at [position] into [dst]. Returns count or -1 at EOF. */
        fun read(position: Long, dst: ByteArray, off: Int, len: Int): Int {
            if (position >= plaintextSize) return -1
            val i = position / header.chunkSize
            val inChunk = (position % header.chunkSize).toInt()
            val data = chunk(i)
            // Never crosses a chunk boundary, so callers must loop to read more than the rest of
            // one chunk.
            val n = minOf(len, data.size - inChunk)
            System.arraycopy(data, inChunk, dst, off, n)
            return n
        }

        override fun close() {
            dek.fill(0)
            // The cached plaintext is zeroed along with the key.
            cached.fill(0)
            raf.close()
        }
    }
}

/** Fills [buf] from the stream, looping over short reads; returns bytes read (< size only at EOF). */
internal fun readFully(input: InputStream, buf: ByteArray): Int {
    var n = 0
    while (n < buf.size) {
        val r = input.read(buf, n, buf.size - n)
        if (r < 0) break
        n += r
    }
    return n
}

fun readFullyPublic(input: InputStream, buf: ByteArray): Int = readFully(input, buf)
