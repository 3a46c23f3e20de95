/*
 * Reads a stream fully as UTF-8 text, throwing IOException once more than maxBytes arrive.
 */
package com.raldarel.app.core.common

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

object BoundedInput {
    fun readText(input: InputStream, maxBytes: Int): String {
        require(maxBytes > 0)
        val out = ByteArrayOutputStream(minOf(maxBytes, DEFAULT_BUFFER_SIZE))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            // Requesting one byte beyond the remaining allowance exposes overflow: at maxBytes 10
            // and total 10, any further byte makes total 11 and throws.
            val count = input.read(buffer, 0, minOf(buffer.size, maxBytes - total + 1))
            if (count < 0) break
            total += count
            if (total > maxBytes) throw IOException("Input exceeds byte limit")
            out.write(buffer, 0, count)
        }
        return out.toString(Charsets.UTF_8.name())
    }
}
