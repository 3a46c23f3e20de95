package com.raldarel.app.core.security

import kotlinx.serialization.Serializable

/** Persisted vault header / metadata. */
@Serializable
data class VaultHeader(
    val version: Int = 1,
    val credentialKind: String,
    val kdf: KdfParams,
    val salt: String,
    val passwordBlob: String,
    val biometricBlob: String? = null,
    val biometricIv: String? = null,
    val createdAt: Long,
)
