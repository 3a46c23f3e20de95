package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/** Wall-clock time in epoch milliseconds, as compared with [RemoteConfig.expiresAt]. */
typealias Epoch = Long

/** A signed config revision, as in [RemoteConfig.revision]. */
typealias Revision = Int

/**
 * The signed wrapper the config server returns: [payload] is the base64 of the [RemoteConfig] JSON
 * and [sig] the base64 [alg] signature over those payload bytes, made with the key named [kid].
 */
@Serializable
data class SignedEnvelope(
    val v: Int,
    val alg: String,
    val kid: String,
    val payload: String,
    val sig: String,
)
