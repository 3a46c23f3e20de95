package com.raldarel.app.core.remoteconfig

/**
 * Outcome of verifying a remote-config envelope: either the accepted config or
 * the reason it was refused. [Ok.rawEnvelope] is the envelope that was verified.
 */
sealed interface VerifyResult {
    data class Ok(
        val config: RemoteConfig,
        val rawEnvelope: String,
    ) : VerifyResult

    /**
     * Carries only the refusal reason, so no config is exposed when verification fails.
     */
    data class Rejected(val reason: Reason) : VerifyResult

    /**
     * Adding a constant breaks exhaustive `when` expressions over Reason until they handle it.
     */
    enum class Reason {
        /** Not a well-formed config envelope. */
        MALFORMED,

        /** Signed with a key we don't recognise. */
        UNKNOWN_KEY,

        /** Signature didn't verify. */
        BAD_SIGNATURE,

        /** Schema or client version we don't support. */
        UNSUPPORTED_SCHEMA,

        /** Envelope is past its validity. */
        EXPIRED,

        /** Envelope is older than one already accepted. */
        REPLAY,
    }
}
