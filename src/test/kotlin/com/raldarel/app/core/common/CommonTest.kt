/*
 * Unit-tests the plain helpers in core.common without an Android runtime. It covers file-name
 * sanitising and conflict numbering, formatting of bytes, speed and duration, Content-Disposition
 * and Content-Range parsing, MIME sniffing from magic bytes, URL validation verdicts and
 * size-bounded stream reads. Each assertion pins one rule with a concrete input and output. The
 * private assertThrows accepts only IOException as the expected failure.
 */
package com.raldarel.app.core.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class CommonTest {

    @Test
    fun fileNamesAreSanitisedAndConflictsNumbered() {
        // The directory part is dropped and each angle bracket becomes an underscore.
        assertEquals("a_b_c.txt", FileNames.sanitize("dir/../a<b>c.txt").substringAfterLast('/'))
        // A reserved device name gains a leading underscore.
        assertEquals("_con.txt", FileNames.sanitize("con.txt"))
        // A name made only of spaces and dots falls back to file, and trailing dots and spaces are
        // trimmed as well.
        assertEquals("file", FileNames.sanitize(" .. "))
        assertEquals("report", FileNames.sanitize("report. "))
        // A 304-character name is cut to at most 200 UTF-8 bytes while keeping its extension.
        val long = FileNames.sanitize("x".repeat(300) + ".pdf")
        assertTrue(long.toByteArray().size <= 200 && long.endsWith(".pdf"))
        val taken = setOf("photo.jpg", "photo (1).jpg")
        // Numbering tries (1), (2) and so on until the predicate reports a free name; a name that
        // already carries a number restarts from its base, so both inputs give (2).
        assertEquals("photo (2).jpg", FileNames.resolveConflict("photo.jpg") { it in taken })
        assertEquals("photo (2).jpg", FileNames.resolveConflict("photo (1).jpg") { it in taken })
    }

    @Test
    fun formattersShowUnits() {
        assertEquals("999 B", Formatters.bytes(999, Locale.US))
        // Units are decimal: 1,500,000 bytes is 1.5 MB.
        assertEquals("1.5 MB", Formatters.bytes(1_500_000, Locale.US))
        assertEquals("2.5 MB/s", Formatters.speed(2_500_000, Locale.US))
        // Input is in milliseconds: 65,000 ms shows as 1:05, and 3,661,000 ms gains an hour field
        // as 1:01:01.
        assertEquals("1:05", Formatters.duration(65_000))
        assertEquals("1:01:01", Formatters.duration(3_661_000))
    }

    @Test
    fun contentDispositionAndRangeAreParsed() {
        // The filename* value wins over the plain filename and is percent-decoded as UTF-8, while
        // + stays a literal plus.
        assertEquals(
            "naïve report+1.pdf",
            HttpHeaders.filenameFromContentDisposition(
                "attachment; filename=\"fallback.pdf\"; filename*=UTF-8''na%C3%AFve%20report+1.pdf",
            ),
        )
        // A semicolon inside quotes does not split the parameter.
        assertEquals("a;b.zip", HttpHeaders.filenameFromContentDisposition("attachment; filename=\"a;b.zip\""))
        assertNull(HttpHeaders.filenameFromContentDisposition("inline"))
        assertEquals(12345L, HttpHeaders.totalFromContentRange("bytes 10-19/12345"))
        // A total written as * is unknown and gives null.
        assertNull(HttpHeaders.totalFromContentRange("bytes 10-19/*"))
        assertEquals(10L, HttpHeaders.startFromContentRange("bytes 10-19/12345"))
    }

    @Test
    fun mimeIsSniffedFromMagicBytes() {
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        assertEquals("image/png", MimeSniffer.sniff(png)?.mime)
        val webp = "RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray(Charsets.ISO_8859_1)
        assertEquals("image/webp", MimeSniffer.sniff(webp)?.mime)
        assertEquals("video/quicktime", MimeSniffer.sniff("\u0000\u0000\u0000\u0014ftypqt  ".toByteArray(Charsets.ISO_8859_1))?.mime)
        // The second argument caps how many bytes are inspected; with 4, the PNG input no longer
        // matches.
        assertNull(MimeSniffer.sniff(png, 4))
    }

    @Test
    fun urlValidatorRules() {
        // Surrounding spaces are trimmed and a bare host is given https.
        val ok = UrlValidator.validate(" example.com/file.zip ", allowCleartext = false)
        assertEquals("https://example.com/file.zip", (ok as UrlValidator.Verdict.Ok).uri.toString())
        fun reason(url: String, cleartext: Boolean = false) =
            (UrlValidator.validate(url, cleartext) as? UrlValidator.Verdict.Rejected)?.reason
        assertEquals(UrlValidator.Reason.EMPTY, reason("  "))
        assertEquals(UrlValidator.Reason.UNSUPPORTED_SCHEME, reason("ftp://example.com/a"))
        assertEquals(UrlValidator.Reason.CREDENTIALS_IN_URL, reason("https://u:p@example.com/"))
        // Loopback counts as a private address.
        assertEquals(UrlValidator.Reason.PRIVATE_ADDRESS, reason("https://127.0.0.1/"))
        assertEquals(UrlValidator.Reason.CLEARTEXT_DISABLED, reason("http://example.com/"))
        // The same http URL passes once allowCleartext is true.
        assertNull(reason("http://example.com/", cleartext = true))
    }

    @Test
    fun boundedReadsStopAtTheirBudget() {
        // A stream exactly at the budget is read in full; one byte over throws IOException.
        assertEquals("hello", BoundedInput.readText(ByteArrayInputStream("hello".toByteArray()), 5))
        assertThrows { BoundedInput.readText(ByteArrayInputStream("hello!".toByteArray()), 5) }
        // A zip with one 10,000-byte entry, read under a 1,000-byte entry limit, must fail while
        // the entry is read.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z -> z.putNextEntry(ZipEntry("big")); z.write(ByteArray(10_000)) }
        }.toByteArray()
        assertThrows {
            BoundedZipInputStream(ByteArrayInputStream(zip), maxEntryBytes = 1_000).use { z ->
                z.nextEntry
                z.readBytes()
            }
        }
    }

    /**
     * Any other exception escapes and fails the test, and a normal return ends in an
     * AssertionError.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: IOException) {
            return
        }
        throw AssertionError("expected an IOException")
    }
}
