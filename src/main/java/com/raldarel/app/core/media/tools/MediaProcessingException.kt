/*
 * Gives media-tool failures one exception type; callers branch on Reason, and an optional cause
 * keeps the underlying error.
 */
package com.raldarel.app.core.media.tools

/**
 * Failures of the media tools, classified by [reason]. The message is the
 * reason's name.
 */
class MediaProcessingException(
    val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.name, cause) {

    enum class Reason {
        UNSUPPORTED_FORMAT,
        DECODER_ERROR,
        ENCODER_ERROR,
        IO,
        NO_SPACE,
        UNKNOWN,
    }
}
