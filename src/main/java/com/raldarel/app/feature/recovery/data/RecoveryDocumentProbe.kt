/*
 * Detects whether a stream holds a docx, xlsx or pptx by scanning zip entry names, with caps on
 * entry count and size. The caller passes an opener lambda, so the probe opens the stream and
 * closes it with use. checkActive goes to BoundedZipInputStream. Read failures become null, but
 * cancellation is rethrown.
 */
package com.raldarel.app.feature.recovery.data

import com.raldarel.app.core.common.BoundedZipInputStream
import com.raldarel.app.core.common.MimeSniffer
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException

internal object RecoveryDocumentProbe {
    // Detects an Office Open XML document by its zip entries; null if it is not one or cannot be read.
    fun office(open: () -> InputStream?, checkActive: () -> Unit = {}): MimeSniffer.Result? =
        try {
            // A null stream from open yields null without reading anything.
            open()?.use { raw ->
                val stream =
                    if (raw is BufferedInputStream) {
                        raw
                    } else {
                        BufferedInputStream(raw, 8 * 1024)
                    }
                // The limits passed on are 128 entries, 2 MiB per entry and 8 MiB in total.
                BoundedZipInputStream(
                    input = stream,
                    maxEntries = 128,
                    maxEntryBytes = 2L * 1024L * 1024L,
                    maxTotalBytes = 8L * 1024L * 1024L,
                    checkActive = checkActive,
                ).use {
                    var entry = it.nextEntry
                    var contentTypes = false
                    var kind: String? = null
                    while (entry != null) {
                        // If a kind part appears before [Content_Types].xml, a later kind part
                        // seen before the break overwrites it.
                        when (entry.name) {
                            "[Content_Types].xml" -> contentTypes = true
                            "word/document.xml" -> kind = "wordprocessingml.document"
                            "xl/workbook.xml" -> kind = "spreadsheetml.sheet"
                            "ppt/presentation.xml" -> kind = "presentationml.presentation"
                        }
                        // The scan stops once both markers are seen. For example,
                        // [Content_Types].xml followed by word/document.xml ends it after two
                        // entries.
                        if (contentTypes && kind != null) break
                        entry = it.nextEntry
                    }
                    val subtype = kind
                    // A zip missing either marker, such as a plain archive, is not reported as
                    // Office.
                    if (!contentTypes || subtype == null) {
                        null
                    } else {
                        val extension =
                            when (subtype) {
                                "wordprocessingml.document" -> "docx"
                                "spreadsheetml.sheet" -> "xlsx"
                                else -> "pptx"
                            }
                        MimeSniffer.Result(
                            mime = "application/vnd.openxmlformats-officedocument.$subtype",
                            extension = extension,
                            kind = MimeSniffer.Kind.DOCUMENT,
                        )
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation is not mistaken for an unreadable file.
            throw cancelled
        } catch (_: IOException) {
            null
        }
}
