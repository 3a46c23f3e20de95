/*
 * Immutable record of an output file, two byte counts and pixel dimensions.
 */
package com.raldarel.app.core.media.tools

import java.io.File

/**
 * As a data class, equality and hashCode compare all five fields.
 */
data class PhotoResult(
    val output: File,
    val inBytes: Long,
    val outBytes: Long,
    val width: Int,
    val height: Int,
)
