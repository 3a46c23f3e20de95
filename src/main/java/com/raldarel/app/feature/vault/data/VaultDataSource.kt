package com.raldarel.app.feature.vault.data

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.raldarel.app.core.security.ChunkedAead
import java.io.EOFException
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking

/**
 * Media3 DataSource backed by the encrypted vault.
 *
 * The last path segment of the URI is the vault item id; reads are decrypted
 * on the fly through a random-access reader.
 */
class VaultDataSource(private val repo: VaultRepository) : BaseDataSource(false) {

    private var uri: Uri? = null
    private var ra: ChunkedAead.RandomAccess? = null
    private var position = 0L
    private var remaining = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        // Reported before the item is opened, so transfer listeners see this open even if it
        // fails.
        transferInitializing(dataSpec)

        val itemId = dataSpec.uri.lastPathSegment ?: throw FileNotFoundException()
        // Blocks the calling thread until the repository returns a reader.
        ra = runBlocking { repo.openRandomAccess(itemId) }
        position = dataSpec.position
        // With no requested length, reads run to the end of the plaintext, e.g. size 1000 from
        // position 200 gives 800.
        remaining =
            if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length
            else ra!!.plaintextSize - position
        // A start position past the end of the plaintext leaves a negative count.
        if (remaining < 0) throw EOFException()
        transferStarted(dataSpec)
        opened = true
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val accessor = ra ?: return C.RESULT_END_OF_INPUT
        // Capped by the bytes left, so the Int cast cannot overflow and reads stay inside the
        // requested range.
        val toRead = minOf(length.toLong(), remaining).toInt()
        val n = accessor.read(position, buffer, offset, toRead)
        if (n < 0) return C.RESULT_END_OF_INPUT
        position += n
        remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        ra?.close()
        ra = null
        uri = null
        // Only an open that reached transferStarted reports its end, and a repeated close only once.
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    class Factory(private val repo: VaultRepository) : DataSource.Factory {
        override fun createDataSource(): DataSource = VaultDataSource(repo)
    }
}
