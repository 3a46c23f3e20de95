package com.raldarel.app.core.security

import java.nio.ByteBuffer
import kotlinx.serialization.json.Json

/**
 * Constants and helpers for the `.msbackup` backup format.
 */
object BackupFormat {
    val MAGIC: ByteArray = "MSBK".toByteArray()
    const val VERSION: Byte = 0x01
    const val EXTENSION = "msbackup"

    /** Record type bytes. */
    const val TYPE_ITEM = 0x02
    const val TYPE_END = 0x03

    const val MIME = "application/octet-stream"

    /**
     * ignoreUnknownKeys lets readers skip fields they don't know, and encodeDefaults writes
     * default values explicitly.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    internal val CHECK: ByteArray = "RaldaRel-backup-check".toByteArray()

    /** AAD for an indexed piece: id || index(4BE) || label. */
    internal fun aad(
        id: ByteArray,
        index: Int,
        label: String,
    ): ByteArray = id + ByteBuffer.allocate(4).putInt(index).array() + label.toByteArray()

    /** AAD without an index: id || label. */
    internal fun aad(
        id: ByteArray,
        label: String,
    ): ByteArray = id + label.toByteArray()

    /**
     * Predicted stream length for [plain] payload bytes: 18 fixed bytes, the
     * [wrappedLen]-byte wrapped key, the payload, and a 16-byte tag for each
     * [chunk]-sized piece (at least one, even for an empty payload).
     */
    fun streamLength(
        plain: Long,
        chunk: Int = ChunkedAead.DEFAULT_CHUNK,
        wrappedLen: Int = 60,
    ): Long {
        // This is ceiling division. With plain 65537 and chunk 65536 there are 2 chunks, giving 60
        // + 18 + 65537 + 32 = 65647.
        val chunks = if (plain == 0L) 1L else (chunk + plain - 1L) / chunk
        return wrappedLen + 18 + plain + 16L * chunks
    }
}
