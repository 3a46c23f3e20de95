/*
 * Turns raw file names into one safe path component, normalizes extensions, numbers duplicates to
 * find a free name, and tests whether a file lies under a directory. Truncation and numbering both
 * rely on extension to decide which suffix to preserve.
 */
package com.raldarel.app.core.common

import java.io.File
import java.util.Locale

object FileNames {
    private const val MAX_BYTES = 200
    private val RESERVED = setOf(
        "CON", "PRN", "AUX", "NUL",
        "COM1",
        "COM2",
        "COM3",
        "COM4",
        "COM5",
        "COM6",
        "COM7",
        "COM8",
        "COM9",
        "LPT1",
        "LPT2",
        "LPT3",
        "LPT4",
        "LPT5",
        "LPT6",
        "LPT7",
        "LPT8",
        "LPT9",
    )

    fun sanitize(raw: String?, fallback: String = "file"): String {
        // Keeps only the last path segment for either separator, so a/b\c.txt becomes c.txt.
        var base = raw.orEmpty().substringAfterLast('/').substringAfterLast('\\')
        base = buildString {
            for (char in base) {
                when {
                    char.code < 32 || char.code == 127 -> Unit
                    char in "<>:\"/\\|?*" -> append('_')
                    char == '\u202E' || char == '\u202D' || char in '\u200E'..'\u200F' -> Unit
                    else -> append(char)
                }
            }
        }.trim().trim(*charArrayOf('.', ' ')).trim()
        if (base.isEmpty() || base == "." || base == "..") base = fallback
        // The part before the last dot is matched, so con.txt becomes _con.txt.
        if (base.substringBeforeLast('.', base).uppercase(Locale.ROOT) in RESERVED) base = "_$base"
        val bytes = base.toByteArray(Charsets.UTF_8)
        if (bytes.size <= MAX_BYTES) return base
        val extension = extension(base)
        var stem = if (extension.isEmpty()) base else base.dropLast(extension.length + 1)
        // Bytes, not characters, are budgeted; the extension and its dot are kept while the stem
        // is shortened one character at a time.
        val nameBudget = MAX_BYTES - if (extension.isEmpty()) 0 else extension.toByteArray(Charsets.UTF_8).size + 1
        while (stem.toByteArray(Charsets.UTF_8).size > nameBudget && stem.isNotEmpty()) stem = stem.dropLast(1)
        return if (extension.isEmpty()) stem else "$stem.$extension"
    }

    fun extension(name: String): String {
        val dot = name.lastIndexOf('.')
        // No dot, a leading dot such as .profile, or a trailing dot all yield no extension.
        if (dot <= 0 || dot == name.lastIndex) return ""
        val extension = name.substring(dot + 1)
        // Suffixes longer than 10 characters or containing non-alphanumerics don't count;
        // qualifying ones are lowercased, so PNG gives png.
        return extension.takeIf { it.length <= 10 && it.all(Char::isLetterOrDigit) }?.lowercase(Locale.ROOT).orEmpty()
    }

    fun withExtension(name: String, extension: String): String {
        val current = extension(name)
        val stem = if (current.isEmpty()) name else name.dropLast(current.length + 1)
        return "$stem.$extension"
    }

    fun resolveConflict(desired: String, exists: (String) -> Boolean): String {
        if (!exists(desired)) return desired
        val extension = extension(desired)
        val stem = (if (extension.isEmpty()) desired else desired.dropLast(extension.length + 1))
            .replace(Regex(" \\(\\d+\\)$"), "")
        for (index in 1 until 10_000) {
            val candidate = if (extension.isEmpty()) "$stem ($index)" else "$stem ($index).$extension"
            if (!exists(candidate)) return candidate
        }
        return "${stem}_${System.currentTimeMillis()}${if (extension.isEmpty()) "" else ".$extension"}"
    }

    fun isInside(parent: File, child: File): Boolean {
        // Canonical paths resolve .. and links; the appended separator stops /data/app from
        // matching /data/app2, and the parent itself does not count as inside.
        val parentPath = parent.canonicalFile.path.trimEnd(File.separatorChar) + File.separator
        return child.canonicalFile.path.startsWith(parentPath)
    }
}
