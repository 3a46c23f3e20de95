package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/** The parsed remote config document. */
@Serializable
data class RemoteConfig(
    val schemaVersion: Int,
    val revision: Int,
    val issuedAt: Long,
    val expiresAt: Long,
    val ads: AdsConfig = AdsConfig(),
    val features: List<Feature> = emptyList(),
    val update: UpdatePolicy? = null,
    val announcements: List<Announcement> = emptyList(),
    val maintenance: Maintenance = Maintenance(),
    val publisher: Publisher? = null,
)
