/*
 * Maps the response status of a ranged download to a resume action, and builds the Range and
 * If-Range headers used to resume a partial file.
 */
package com.raldarel.app.feature.downloads.data

object ResumePolicy {
    enum class Action {
        APPEND,
        RESTART_FROM_ZERO,
        ALREADY_COMPLETE,
        RANGE_MISMATCH,
        RANGE_INVALID,
        FAIL_UNAUTHORIZED,
        FAIL_NOT_FOUND,
        FAIL_CLIENT,
        RETRY_SERVER,
    }

    fun evaluate(code: Int, contentRangeStart: Long?, existingBytes: Long, knownTotal: Long): Action = when {
        // A 206 response is appended only when its range starts at the local size, so 500 bytes
        // held needs start 500, and a null start counts as a mismatch.
        code == 206 -> if (contentRangeStart == existingBytes) Action.APPEND else Action.RANGE_MISMATCH
        code == 200 -> Action.RESTART_FROM_ZERO
        // A 416 response means the file is complete only when a positive known total equals the
        // local size.
        code == 416 && knownTotal > 0 && existingBytes == knownTotal -> Action.ALREADY_COMPLETE
        code == 416 -> Action.RANGE_INVALID
        code == 401 || code == 403 -> Action.FAIL_UNAUTHORIZED
        code == 404 || code == 410 -> Action.FAIL_NOT_FOUND
        code in 400..499 -> Action.FAIL_CLIENT
        else -> Action.RETRY_SERVER
    }

    fun resumeHeaders(existingBytes: Long, etag: String?, lastModified: String?): Map<String, String> {
        // A size of zero or less sends no headers, so the download restarts from the beginning.
        if (existingBytes <= 0L) return emptyMap()
        // Weak ETags cannot serve as an If-Range validator.
        val validator = etag?.takeUnless { it.startsWith("W/") } ?: lastModified
        return buildMap {
            put("Range", "bytes=$existingBytes-")
            validator?.let { put("If-Range", it) }
        }
    }
}
