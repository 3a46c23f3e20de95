/*
 * Creates a fresh Ed25519 key pair for each instance and signs RemoteConfig JSON with it into a
 * SignedEnvelope string. keys exposes the public key under KID for a RemoteConfigRepository to
 * verify against.
 */
package com.raldarel.app.core.remoteconfig

import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** The tests' own Ed25519 key (kid "test-1"): signs envelopes the way the config server does. */
class TestSigner {
    /**
     * Each instance draws its own key from SecureRandom, so two TestSigners hold different keys.
     */
    private val pair = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()
    val keys: Map<String, ByteArray> = mapOf(KID to (pair.public as Ed25519PublicKeyParameters).encoded)

    fun envelope(config: RemoteConfig): String {
        // The signature covers exactly these JSON bytes, and the same bytes are Base64-encoded as
        // the payload, so changing the payload breaks verification.
        val payload = Json.encodeToString(RemoteConfig.serializer(), config).toByteArray()
        val sig = Ed25519Signer().run {
            init(true, pair.private as Ed25519PrivateKeyParameters)
            update(payload, 0, payload.size)
            generateSignature()
        }
        val b64 = Base64.getEncoder()
        // Both the payload and the signature travel Base64-encoded inside the envelope JSON.
        return Json.encodeToString(SignedEnvelope.serializer(), SignedEnvelope(1, "Ed25519", KID, b64.encodeToString(payload), b64.encodeToString(sig)))
    }

    companion object {
        const val KID = "test-1"
    }
}
