/*
 * Wraps ZipInputStream so that scanning an archive stops with IOException when it runs too long,
 * holds too many entries, or inflates past per-entry or total byte limits. Every getNextEntry and
 * read call first runs checkActive, which may throw to cancel the scan. Each call also compares
 * elapsed time against the clock reading taken at construction.
 */
package com.raldarel.app.core.common

import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class BoundedZipInputStream(
    input: InputStream,
    private val maxEntryBytes: Long = 512L * 1024 * 1024,
    private val maxTotalBytes: Long = 2L * 1024 * 1024 * 1024,
    private val maxEntries: Int = 100_000,
    private val maxMillis: Long = 60_000,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val checkActive: () -> Unit = {},
) : ZipInputStream(input) {
    private var entries = 0
    private var entryBytes = 0L
    private var totalBytes = 0L
    private val started = clock()

    private fun checkpoint() {
        checkActive()
        if (clock() - started >= maxMillis) throw IOException("Archive scan time budget exceeded")
    }

    override fun getNextEntry(): ZipEntry? {
        checkpoint()
        val entry = super.getNextEntry() ?: return null
        // Resets only the per-entry count; totalBytes keeps growing across entries.
        entryBytes = 0
        entries++
        if (entries > maxEntries) throw IOException("Too many archive entries")
        return entry
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        checkpoint()
        val read = super.read(b, off, len)
        // Only positive counts are added, so the -1 that marks the end of an entry leaves the
        // totals unchanged.
        if (read > 0) {
            entryBytes += read
            totalBytes += read
            if (entryBytes > maxEntryBytes || totalBytes > maxTotalBytes) {
                throw IOException("Archive inflated byte budget exceeded")
            }
        }
        return read
    }
}
