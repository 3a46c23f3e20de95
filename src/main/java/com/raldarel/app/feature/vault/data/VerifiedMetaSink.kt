/*
 * An OutputStream that stores nothing, only counting and hashing the bytes it receives. It aborts
 * when the job is cancelled, when the vault is locked, or when the running total passes the size
 * in meta.
 */
package com.raldarel.app.feature.vault.data

import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

internal class VerifiedMetaSink(
    private val jobContext: CoroutineContext,
    private val repository: VaultRepository,
    private val bytes: Ref.LongRef,
    private val meta: VaultItemMeta,
    private val digest: MessageDigest
) : OutputStream() {
    override fun write(value: Int) {
        // Single bytes go through the bulk path so every check applies to them too.
        write(byteArrayOf(value.toByte()), 0, 1)
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        jobContext.ensureActive()
        if (!repository.session.isUnlocked) throw VaultLockedException()
        bytes.element += length
        if (bytes.element > meta.size) throw IOException("size mismatch")
        digest.update(buffer, offset, length)
    }
}
