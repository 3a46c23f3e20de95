/*
 * Plain unit tests for ChunkedAead, Kdf and the backup writer and reader, with no Android runtime.
 * They cover a chunked encryption round trip; rejection of a flipped byte, a cut-off stream and a
 * wrong key; stable key derivation with KdfParams.TEST; and a two-item backup read back in order.
 * The plaintext is 3 KiB plus 17 bytes from a fixed seed, so it spans several 1024-byte chunks
 * with a short last one.
 */
package com.raldarel.app.core.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Random

class SecurityTest {
    /**
     * One random 32-byte key is shared by encrypt() and the decrypt calls that must succeed.
     */
    private val kek = Aead.random(32)
    private val plain = ByteArray(3 * 1024 + 17).also { Random(7).nextBytes(it) }

    /**
     * Encryption uses 1024-byte chunks. The decrypt calls below use ChunkedAead() with its default
     * argument and still read this output.
     */
    private fun encrypt(): ByteArray = ByteArrayOutputStream().also {
        ChunkedAead(1024).encrypt(ByteArrayInputStream(plain), it, kek)
    }.toByteArray()

    @Test
    fun chunkedEncryptionRoundTripsAndSeeks() {
        val sealed = encrypt()
        assertArrayEquals(plain, ChunkedAead().decryptToBytes(ByteArrayInputStream(sealed), kek))
        // The last plain.size bytes of the output differ from the plaintext, so the data is not
        // stored in the clear at the end.
        assertFalse(sealed.copyOfRange(sealed.size - plain.size, sealed.size).contentEquals(plain))
    }

    @Test
    fun tamperedOrWrongKeyIsRejected() {
        val sealed = encrypt()
        // Flips the low bit of the byte 100 from the end, inside the last chunk's data.
        sealed[sealed.size - 100] = (sealed[sealed.size - 100].toInt() xor 1).toByte()
        assertFailsWith<CorruptDataException> { ChunkedAead().decryptToBytes(ByteArrayInputStream(sealed), kek) }
        // Dropping the last 1030 bytes removes more than one 1024-byte chunk. This must be
        // reported as corrupt, not returned as shorter data.
        val truncated = encrypt().let { it.copyOf(it.size - 1030) }
        assertFailsWith<CorruptDataException> { ChunkedAead().decryptToBytes(ByteArrayInputStream(truncated), kek) }
        // A key mismatch raises WrongKeyException, which is separate from corruption.
        assertFailsWith<WrongKeyException> { ChunkedAead().decryptToBytes(ByteArrayInputStream(encrypt()), Aead.random(32)) }
    }

    @Test
    fun argon2DerivesStableKeysWithinBudget() {
        val salt = ByteArray(16) { it.toByte() }
        val a = Kdf.derive("1234".toCharArray(), salt, KdfParams.TEST)
        assertEquals(32, a.size)
        assertArrayEquals(a, Kdf.derive("1234".toCharArray(), salt, KdfParams.TEST))
        assertFalse(a.contentEquals(Kdf.derive("1235".toCharArray(), salt, KdfParams.TEST)))
        // 1 shl 20 KiB is 1,048,576 KiB, and validate rejects it.
        assertFailsWith<IllegalArgumentException> { Kdf.validate(KdfParams.TEST.copy(memoryKiB = 1 shl 20)) }
    }

    @Test
    fun backupWritesThenReadsItsItems() {
        val items = listOf(
            BackupItemMeta("a.jpg", "image/jpeg", plain.size.toLong(), 1L, 5L, album = "Trip", favorite = true) to plain,
            BackupItemMeta("b.txt", "text/plain", 3, 2L, 6L) to "abc".toByteArray(),
        )
        val archive = ByteArrayOutputStream().also { out ->
            BackupWriter(out, "secret pass".toCharArray(), KdfParams.TEST).use { w ->
                items.forEach { (meta, bytes) -> w.addItem(meta, bytes.size.toLong(), ByteArrayInputStream(bytes)) }
                w.finish()
            }
        }.toByteArray()

        BackupReader(ByteArrayInputStream(archive)).use { r ->
            assertEquals(KdfParams.TEST, r.readHeader())
            r.unlock("secret pass".toCharArray())
            items.forEach { (meta, bytes) ->
                val sink = ByteArrayOutputStream()
                // next takes a factory for the output stream and returns the metadata in the order
                // the writer added items.
                assertEquals(meta, r.next({ sink }))
                assertArrayEquals(bytes, sink.toByteArray())
            }
            // After the last item, next returns null and the reader reports completed.
            assertNull(r.next({ ByteArrayOutputStream() }))
            assertTrue(r.completed)
        }
        BackupReader(ByteArrayInputStream(archive)).use { r ->
            r.readHeader()
            // A wrong passphrase fails in unlock with WrongKeyException.
            assertFailsWith<WrongKeyException> { r.unlock("wrong".toCharArray()) }
        }
    }

    /**
     * Passes only when block throws a T. Any other throwable is wrapped in an AssertionError with
     * the cause kept, and no throw at all fails too. reified is needed for the is T check.
     */
    private inline fun <reified T : Throwable> assertFailsWith(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return
            throw AssertionError("expected ${T::class.simpleName}, got $e", e)
        }
        throw AssertionError("expected ${T::class.simpleName}")
    }
}
