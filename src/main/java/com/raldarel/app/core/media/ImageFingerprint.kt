package com.raldarel.app.core.media

import com.raldarel.app.core.storage.MediaItem

/** Perceptual fingerprints of small luma grids, and grouping of images by them. */
object ImageFingerprint {
    /** ITU-R BT.601 luma, 0..255, of an ARGB pixel. */
    fun luma(argb: Int): Int {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        return (r * 299 + g * 587 + b * 114) / 1000
    }

    /** Difference hash of a 9x8 luma grid: bit set where a pixel is brighter than its right neighbour. */
    fun dHash(luma: IntArray): Long {
        require(luma.size == 72)
        var hash = 0L
        var bit = 0
        for (y in 0 until 8) for (x in 0 until 8) {
            if (luma[y * 9 + x] > luma[y * 9 + x + 1]) hash = hash or (1L shl bit)
            bit++
        }
        return hash
    }

    /** Variance of the 4-neighbour Laplacian over the inner pixels; low means blurry. */
    fun laplacianVariance(luma: IntArray, w: Int, h: Int): Double {
        if (w < 3 || h < 3) return 0.0
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val lap = (luma[i - 1] + luma[i + 1] + luma[i - w] + luma[i + w] - 4 * luma[i]).toDouble()
            sum += lap
            sumSq += lap * lap
            n++
        }
        val mean = sum / n
        return sumSq / n - mean * mean
    }

    /**
     * Groups items whose hashes are within [threshold] differing bits, linking transitively. Only
     * groups of two or more are returned. [checkActive] runs once per item so a scan can stop.
     */
    fun groupSimilar(
        items: List<Pair<MediaItem, Long>>,
        threshold: Int,
        checkActive: () -> Unit,
    ): List<List<MediaItem>> {
        val parent = IntArray(items.size) { it }
        fun root(i: Int): Int {
            var r = i
            while (parent[r] != r) r = parent[r]
            parent[i] = r
            return r
        }
        for (i in items.indices) {
            checkActive()
            for (j in i + 1 until items.size) {
                if (java.lang.Long.bitCount(items[i].second xor items[j].second) <= threshold) {
                    parent[root(j)] = root(i)
                }
            }
        }
        return items.indices.groupBy { root(it) }.values
            .filter { it.size > 1 }
            .map { group -> group.map { items[it].first } }
    }
}
