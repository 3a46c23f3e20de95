/*
 * Classifies a file from its leading bytes or from a MIME string or extension. sniff checks
 * signature bytes at fixed offsets and returns a MIME type, extension and Kind. The other three
 * functions map MIME strings and extensions, and two of them share one extension table. sniff
 * tests signatures in a fixed order and the first match wins, so RIFF and ftyp containers are told
 * apart by a second tag. No function keeps mutable state.
 */
package com.raldarel.app.core.common

/**
 * Lightweight magic-byte sniffing: the first bytes of a file are checked
 * against known signatures to classify it.
 */
object MimeSniffer {

    data class Result(
        val mime: String,
        /** Canonical extension without the dot, e.g. "jpg". */
        val extension: String,
        val kind: Kind,
    )

    enum class Kind { IMAGE, VIDEO, AUDIO, DOCUMENT, ARCHIVE, OTHER }

    /** Inspect the leading bytes of a file. Returns null when the signature is unknown. */
    fun sniff(head: ByteArray, length: Int = head.size): Result? {
        // True when every value of b sits at off within the first length bytes. Each byte is
        // masked with 0xFF so it compares as unsigned, and a byte 0xFF matches 0xFF instead of -1.
        fun at(off: Int, vararg b: Int): Boolean =
            length >= off + b.size && b.indices.all { (head[off + it].toInt() and 0xFF) == b[it] }

        // Follows the same bounds rule as at, but compares each byte as a character, so only ASCII
        // signatures match as expected.
        fun ascii(off: Int, s: String): Boolean =
            length >= off + s.length && s.indices.all { head[off + it].toInt().toChar() == s[it] }

        // A header too short for a signature fails that test instead of throwing.
        return when {
            // Images
            at(0, 0xFF, 0xD8, 0xFF) -> Result("image/jpeg", "jpg", Kind.IMAGE)
            at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> Result("image/png", "png", Kind.IMAGE)
            ascii(0, "GIF87a") || ascii(0, "GIF89a") -> Result("image/gif", "gif", Kind.IMAGE)
            ascii(0, "RIFF") && ascii(8, "WEBP") -> Result("image/webp", "webp", Kind.IMAGE)
            // WAV sits behind the same RIFF tag
            ascii(0, "RIFF") && ascii(8, "WAVE") -> Result("audio/wav", "wav", Kind.AUDIO)
            // AVI sits behind the same RIFF tag
            ascii(0, "RIFF") && ascii(8, "AVI ") -> Result("video/x-msvideo", "avi", Kind.VIDEO)
            // Besides the two-byte BM tag, this needs more than 14 bytes and four zero bytes at
            // offsets 6 to 9.
            at(0, 0x42, 0x4D) && length > 14 && at(6, 0, 0, 0, 0) -> Result("image/bmp", "bmp", Kind.IMAGE)
            // ISO BMFF: "....ftyp" + 4-byte brand at offset 8
            ascii(4, "ftyp") -> {
                // With fewer than 12 bytes the brand is empty, no prefix test passes and the file
                // is reported as mp4.
                val brand = if (length >= 12) String(head, 8, 4, Charsets.ISO_8859_1) else ""
                when {
                    brand.startsWith("heic") || brand.startsWith("heix") ||
                        brand.startsWith("mif1") || brand.startsWith("heim") ->
                        Result("image/heic", "heic", Kind.IMAGE)

                    brand.startsWith("avif") -> Result("image/avif", "avif", Kind.IMAGE)
                    // Brands are matched by prefix, so "qt" also covers the padded four-byte brand
                    // "qt  ".
                    brand.startsWith("qt") -> Result("video/quicktime", "mov", Kind.VIDEO)
                    brand.startsWith("M4A") -> Result("audio/mp4", "m4a", Kind.AUDIO)
                    brand.startsWith("3gp") -> Result("video/3gpp", "3gp", Kind.VIDEO)
                    else -> Result("video/mp4", "mp4", Kind.VIDEO)
                }
            }
            // EBML (Matroska / WebM)
            at(0, 0x1A, 0x45, 0xDF, 0xA3) -> {
                // Searches for webm in at most the first 64 bytes. Any other EBML file is reported
                // as Matroska.
                val prefix = String(head, 0, minOf(length, 64), Charsets.ISO_8859_1)
                if (prefix.contains("webm")) Result("video/webm", "webm", Kind.VIDEO)
                else Result("video/x-matroska", "mkv", Kind.VIDEO)
            }
            // Audio
            ascii(0, "ID3") || at(0, 0xFF, 0xFB) || at(0, 0xFF, 0xF3) || at(0, 0xFF, 0xF2) ->
                Result("audio/mpeg", "mp3", Kind.AUDIO)
            ascii(0, "#!AMR") -> Result("audio/amr", "amr", Kind.AUDIO)
            ascii(0, "OggS") -> Result("audio/ogg", "ogg", Kind.AUDIO)
            ascii(0, "fLaC") -> Result("audio/flac", "flac", Kind.AUDIO)
            at(0, 0xFF, 0xF1) || at(0, 0xFF, 0xF9) -> Result("audio/aac", "aac", Kind.AUDIO)
            // Documents / archives
            ascii(0, "%PDF") -> Result("application/pdf", "pdf", Kind.DOCUMENT)
            at(0, 0x50, 0x4B, 0x03, 0x04) -> Result("application/zip", "zip", Kind.ARCHIVE)
            // RaldaRel's own backup container ("MSBK").
            ascii(0, "MSBK") -> Result(
                "application/x-raldarel-backup", "msbackup", Kind.ARCHIVE,
            )
            else -> null
        }
    }

    /**
     * Matching is case-sensitive, so "IMAGE/PNG" gives OTHER, and null also gives OTHER.
     */
    fun kindOfMime(mime: String?): Kind = when {
        mime == null -> Kind.OTHER
        mime.startsWith("image/") -> Kind.IMAGE
        mime.startsWith("video/") -> Kind.VIDEO
        mime.startsWith("audio/") -> Kind.AUDIO
        mime == "application/pdf" -> Kind.DOCUMENT
        mime == "application/zip" -> Kind.ARCHIVE
        else -> Kind.OTHER
    }

    /** Extension → mime. */
    private val EXT_TO_MIME = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "gif" to "image/gif", "webp" to "image/webp", "bmp" to "image/bmp",
        "avif" to "image/avif", "heic" to "image/heic", "heif" to "image/heif",
        "mp4" to "video/mp4", "m4v" to "video/mp4", "mov" to "video/quicktime",
        "webm" to "video/webm", "mkv" to "video/x-matroska", "3gp" to "video/3gpp",
        "avi" to "video/x-msvideo",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac",
        "wav" to "audio/wav", "ogg" to "audio/ogg", "flac" to "audio/flac",
        "amr" to "audio/amr", "pdf" to "application/pdf",
        "docx" to
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" to
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "zip" to "application/zip", "txt" to "text/plain",
    )

    /**
     * The lookup ignores case, so "JPG" gives image/jpeg. A leading dot, as in ".jpg", finds no
     * entry and gives null.
     */
    fun mimeForExtension(ext: String): String? = EXT_TO_MIME[ext.lowercase()]

    fun extensionForMime(mime: String?): String? {
        // Parameters and case are dropped, so "Image/JPEG; q=1" becomes "image/jpeg". A null mime
        // stays null and matches no entry.
        val base = mime?.substringBefore(';')?.trim()?.lowercase()
        // mapOf keeps insertion order, so the first listed extension wins: image/jpeg gives jpg,
        // not jpeg, and video/mp4 gives mp4, not m4v.
        return EXT_TO_MIME.entries.firstOrNull { it.value == base }?.key
    }
}
