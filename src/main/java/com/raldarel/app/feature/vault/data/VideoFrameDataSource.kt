/*
 * Exposes a ChunkedAead random-access reader as a MediaDataSource by forwarding positional reads
 * and reporting the plaintext size.
 */
package com.raldarel.app.feature.vault.data

import android.media.MediaDataSource
import com.raldarel.app.core.security.ChunkedAead

internal class VideoFrameDataSource(
    private val ra: ChunkedAead.RandomAccess
) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
        ra.read(position, buffer, offset, size)

    override fun getSize(): Long = ra.plaintextSize

    /**
     * Close does nothing, so the reader is not closed through this source.
     */
    override fun close() = Unit
}
