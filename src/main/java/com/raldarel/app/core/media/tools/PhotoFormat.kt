/*
 * Pairs each writable photo format with its MIME type, extension and capability flags; of the
 * three, only PNG is lossless and only JPEG lacks alpha.
 */
package com.raldarel.app.core.media.tools

/** Output formats the photo tool can write. */
enum class PhotoFormat(
    val mime: String,
    val ext: String,
    /** Whether the format is lossy; PNG is lossless. */
    val lossy: Boolean,
    /** Can store a transparency channel. JPEG cannot. */
    val supportsAlpha: Boolean,
) {
    JPEG("image/jpeg", "jpg", lossy = true, supportsAlpha = false),
    PNG("image/png", "png", lossy = false, supportsAlpha = true),
    WEBP("image/webp", "webp", lossy = true, supportsAlpha = true),
}
