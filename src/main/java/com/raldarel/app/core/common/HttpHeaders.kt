/*
 * Extracts a file name from a Content-Disposition header and offsets from Content-Range.
 * splitParams tokenizes the parameters after the first ';' into a lowercase-keyed map, and the
 * filename lookup reads from that map.
 */
package com.raldarel.app.core.common

import java.net.URLDecoder
import java.util.LinkedHashMap

object HttpHeaders {
    fun filenameFromContentDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null
        val params = splitParams(header)
        // The extended filename* parameter takes precedence over filename, unless it can't be decoded.
        params["filename*"]?.let { v ->
            val m = Regex("^([^']+)'[^']*'(.+)$").find(v.trim(*charArrayOf('"', ' '))) ?: return@let
            val charset = m.groupValues[1]
            // '+' is escaped first because URLDecoder would turn it into a space; an unknown
            // charset or bad escape yields null and falls through.
            runCatching { URLDecoder.decode(m.groupValues[2].replace("+", "%2B"), charset) }.getOrNull()?.let { return it }
        }
        params["filename"]?.let { v ->
            val name = v.trim().trim(*charArrayOf('"'))
            if (name.isNotBlank()) return name
        }
        return null
    }

    private fun splitParams(header: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Everything before the first ';' is the disposition type and is skipped; no ';' means no
        // parameters.
        var i = header.indexOf(';')
        if (i < 0) return out
        i++
        while (i < header.length) {
            while (i < header.length && (header[i] == ' ' || header[i] == ';')) i++
            val eq = header.indexOf('=', i)
            if (eq < 0) break
            // Keys are lowercased, and a repeated key overwrites the earlier value.
            val key = header.substring(i, eq).trim().lowercase()
            i = eq + 1
            val value = if (i < header.length && header[i] == '"') {
                val sb = StringBuilder()
                i++
                while (i < header.length && header[i] != '"') {
                    // A backslash makes the next character literal, including a quote.
                    if (header[i] == '\\' && i + 1 < header.length) i++
                    sb.append(header[i])
                    i++
                }
                i++
                sb.toString()
            } else {
                val end = header.indexOf(';', i).let { if (it < 0) header.length else it }
                header.substring(i, end).trim().also { i = end }
            }
            out[key] = value
        }
        return out
    }

    /** Total size from `Content-Range` (e.g. `bytes 10-19/12345`), or null when unknown (`*`). */
    fun totalFromContentRange(header: String?): Long? {
        header ?: return null
        return header.substringAfter('/', "").trim().toLongOrNull()
    }

    /** Start offset from `Content-Range` (e.g. `bytes 10-19/12345`). */
    fun startFromContentRange(header: String?): Long? {
        header ?: return null
        return header.removePrefix("bytes").trim().substringBefore('-').toLongOrNull()
    }
}
