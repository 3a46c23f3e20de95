/*
 * Writes an animated GIF89a stream to the given OutputStream, one full-size frame per addFrame
 * call. The header, plus the looping extension when loop is set, is written on the first addFrame
 * or finish, tracked by started. finish appends the trailer and must come last. Each frame gets
 * its own palette from quantize, a delay block and LZW-compressed indices.
 */
package com.raldarel.app.core.media.tools

import java.io.OutputStream

/** Minimal animated GIF encoder (per-frame 256-color local palette,
 *  top-frequency quantization, LZW). */
class GifEncoder(
    private val out: OutputStream,
    private val width: Int,
    private val height: Int,
    private val loop: Boolean = true,
) {
    private var started = false

    fun addFrame(argb: IntArray, delayMs: Int) {
        require(argb.size == width * height)
        if (!started) writeHeader()
        val (palette, indices) = quantize(argb)
        // GIF delays count hundredths of a second: 250 ms gives 25, and anything under 20 ms is
        // raised to 2.
        val d = (delayMs / 10).coerceIn(2, 65535)
        // Graphic Control Extension: no disposal, no transparency, delay in 1/100 s
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 0x04, 0x00, (d and 0xFF).toByte(), ((d shr 8) and 0xFF).toByte(), 0x00, 0x00))
        // Image Descriptor
        out.write(0x2C); le16(0); le16(0); le16(width); le16(height); out.write(0x87) // local color table, 256 colors
        // Palettes shorter than 256 are padded with black so the table matches the declared size.
        for (i in 0 until 256) {
            val c = palette.getOrElse(i) { 0 }
            out.write((c shr 16) and 0xFF); out.write((c shr 8) and 0xFF); out.write(c and 0xFF)
        }
        lzw(indices, 8)
    }

    fun finish() {
        if (!started) writeHeader()
        out.write(0x3B)
        out.flush()
    }

    private fun writeHeader() {
        started = true
        out.write("GIF89a".toByteArray())
        // The screen descriptor flags are zero, so there is no global color table and every frame
        // uses its local one.
        le16(width); le16(height); out.write(0); out.write(0); out.write(0)
        if (loop) {
            out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B))
            out.write("NETSCAPE2.0".toByteArray())
            out.write(byteArrayOf(0x03, 0x01, 0x00, 0x00, 0x00)) // loop forever
        }
    }

    private fun le16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

    /**
     * With minCodeSize 8, clear is 256, end-of-information is 257 and new codes start at 258.
     * Codes start 9 bits wide, grow to at most 12, and are packed low bit first into
     * length-prefixed sub-blocks of up to 255 bytes ended by a zero byte. indices must hold at
     * least one entry.
     */
    private fun lzw(indices: ByteArray, minCodeSize: Int) {
        out.write(minCodeSize)
        val clear = 1 shl minCodeSize
        val eoi = clear + 1
        // emit to sub-blocks
        val block = ByteArray(255)
        var blockLen = 0
        var bitBuf = 0
        var bitCount = 0
        var codeSize = minCodeSize + 1
        var next = eoi + 1
        // set after a dictionary reset so the next emit restores the initial code size
        var clearFlag = false
        // dictionary: key = (prefix code << 8) | next byte
        val dict = HashMap<Int, Int>(8192)
        fun emit(code: Int) {
            bitBuf = bitBuf or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                block[blockLen++] = (bitBuf and 0xFF).toByte()
                bitBuf = bitBuf ushr 8
                bitCount -= 8
                if (blockLen == 255) { out.write(255); out.write(block, 0, 255); blockLen = 0 }
            }
            // After a reset the clear code has just gone out at the old width, so the width drops
            // back to minCodeSize + 1. Otherwise it grows once next exceeds the largest code the
            // width holds, e.g. next 512 turns 9 bits into 10.
            if (clearFlag) {
                codeSize = minCodeSize + 1
                clearFlag = false
            } else if (next > (1 shl codeSize) - 1 && codeSize < 12) {
                codeSize++
            }
        }
        emit(clear)
        var prefix = indices[0].toInt() and 0xFF
        for (i in 1 until indices.size) {
            val k = indices[i].toInt() and 0xFF
            val key = (prefix shl 8) or k
            val found = dict[key]
            if (found != null) {
                prefix = found
            } else {
                emit(prefix)
                // At 4096 the 12-bit table is full, so the dictionary is emptied and a clear code
                // is sent, letting the decoder reset in step.
                if (next < 4096) {
                    dict[key] = next++
                } else {
                    dict.clear()
                    next = eoi + 1
                    clearFlag = true
                    emit(clear)
                }
                prefix = k
            }
        }
        emit(prefix)
        emit(eoi)
        // Leftover bits go out as a final partial byte before the last sub-block and the zero
        // terminator.
        if (bitCount > 0) {
            block[blockLen++] = (bitBuf and 0xFF).toByte()
            if (blockLen == 255) { out.write(255); out.write(block, 0, 255); blockLen = 0 }
        }
        if (blockLen > 0) { out.write(blockLen); out.write(block, 0, blockLen) }
        out.write(0)
    }

    companion object {
        /** Top-256 5-bit RGB bucket palette + nearest-match index pass. */
        fun quantize(argb: IntArray): Pair<IntArray, ByteArray> {
            val hist = HashMap<Int, Int>()
            for (p in argb) {
                // The key keeps the top 5 bits of each channel, e.g. 0xFF8040 gives r 31, g 16, b
                // 8 and key 32264.
                val key = (((p shr 19) and 0x1F) shl 10) or (((p shr 11) and 0x1F) shl 5) or ((p shr 3) and 0x1F)
                hist[key] = (hist[key] ?: 0) + 1
            }
            // The 256 most frequent buckets become the palette, expanded back to 8 bits; that
            // example becomes 0xFF8341.
            val palette = hist.entries.sortedByDescending { it.value }.take(256).map { it.key }
                .map { k ->
                    val r = (k shr 10) and 0x1F; val g = (k shr 5) and 0x1F; val b = k and 0x1F
                    ((r * 255 / 31) shl 16) or ((g * 255 / 31) shl 8) or (b * 255 / 31)
                }
                .toIntArray()
            val cache = HashMap<Int, Int>()
            val idx = ByteArray(argb.size)
            for (i in argb.indices) {
                val p = argb[i]
                val key = (((p shr 19) and 0x1F) shl 10) or (((p shr 11) and 0x1F) shl 5) or ((p shr 3) and 0x1F)
                // The nearest entry is found once per bucket, from the first pixel seen in it, by
                // squared distance weighted 2, 4, 3. Indices above 127 become negative bytes,
                // which lzw masks back.
                idx[i] = (cache.getOrPut(key) {
                    var best = 0; var bestD = Int.MAX_VALUE
                    val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                    for (c in palette.indices) {
                        val pc = palette[c]
                        val dr = r - ((pc shr 16) and 0xFF); val dg = g - ((pc shr 8) and 0xFF); val db = b - (pc and 0xFF)
                        val d = dr * dr * 2 + dg * dg * 4 + db * db * 3
                        if (d < bestD) { bestD = d; best = c }
                    }
                    best
                }).toByte()
            }
            return palette to idx
        }
    }
}
