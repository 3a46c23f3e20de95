package com.raldarel.app.core.remoteconfig

import java.util.Base64
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Proves a [SignedEnvelope] is genuine before the client acts on it. The signature covers the raw
 * payload bytes, so they are verified before the payload is decoded into [RemoteConfig]. Pure: the
 * wall-clock comes in as [now] so tests drive the expiry/replay paths deterministically.
 *
 * The verifying key is picked from [publicKeys] by the envelope's kid.
 */
class ConfigVerifier(private val publicKeys: Map<String, ByteArray>) {

    /**
     * Unknown fields are ignored, so payloads carrying newer fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun verify(envelopeJson: String, now: Epoch, minRevisionExclusive: Revision = 0): VerifyResult {
        val env = runCatching { json.decodeFromString(SignedEnvelope.serializer(), envelopeJson) }
            .getOrNull() ?: return VerifyResult.Rejected(VerifyResult.Reason.MALFORMED)

        // Only version 1 envelopes using Ed25519 are accepted.
        if (env.v != 1 || env.alg != "Ed25519") return VerifyResult.Rejected(VerifyResult.Reason.MALFORMED)

        val key = publicKeys[env.kid] ?: return VerifyResult.Rejected(VerifyResult.Reason.UNKNOWN_KEY)
        val payload = runCatching { Base64.getDecoder().decode(env.payload) }.getOrNull()
            ?: return VerifyResult.Rejected(VerifyResult.Reason.MALFORMED)
        val sig = runCatching { Base64.getDecoder().decode(env.sig) }.getOrNull()
            ?: return VerifyResult.Rejected(VerifyResult.Reason.MALFORMED)

        // Any exception, such as a wrongly sized key or signature, counts as a bad signature
        // rather than escaping.
        val signatureOk = runCatching {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(key, 0))
            verifier.update(payload, 0, payload.size)
            verifier.verifySignature(sig)
        }.getOrDefault(false)
        if (!signatureOk) return VerifyResult.Rejected(VerifyResult.Reason.BAD_SIGNATURE)

        val config = runCatching { json.decodeFromString(RemoteConfig.serializer(), String(payload, Charsets.UTF_8)) }
            .getOrNull() ?: return VerifyResult.Rejected(VerifyResult.Reason.MALFORMED)

        if (config.schemaVersion != 1) return VerifyResult.Rejected(VerifyResult.Reason.UNSUPPORTED_SCHEMA)
        // Expiry is exclusive: a config expiring exactly at now is already expired.
        if (config.expiresAt <= now) return VerifyResult.Rejected(VerifyResult.Reason.EXPIRED)
        // Revision must exceed the floor: with 5, revision 5 is a replay and 6 passes; the default
        // 0 rejects revision 0.
        if (config.revision <= minRevisionExclusive) return VerifyResult.Rejected(VerifyResult.Reason.REPLAY)

        return VerifyResult.Ok(config, envelopeJson)
    }

    companion object {
        /** Parse "kid1:base64pubkey,kid2:base64pubkey" into a public-key map. */
        fun parseKeys(spec: String): Map<String, ByteArray> =
            spec.split(',')
                .mapNotNull { entry ->
                    val parts = entry.split(':', limit = 2)
                    // Entries without a colon are skipped; limit 2 splits on the first colon only.
                    if (parts.size != 2) return@mapNotNull null
                    val raw = runCatching { Base64.getDecoder().decode(parts[1].trim()) }.getOrNull()
                        ?: return@mapNotNull null
                    if (raw.size != 32) return@mapNotNull null // Ed25519 public keys are 32 bytes
                    // A repeated kid keeps the last key.
                    parts[0].trim() to raw
                }
                .toMap()
    }
}
