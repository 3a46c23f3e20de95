package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/** A remote feature flag id, one of [FeatureIds]. */
typealias FeatureId = String

/** Text by language tag, picked with [localized]. */
typealias LocalizedMessage = Map<String, String>

/**
 * Omitted fields default to no maintenance, no message and default targeting.
 */
@Serializable
data class Feature(
    val id: FeatureId,
    val enabled: Boolean,
    val maintenance: Boolean = false,
    val message: LocalizedMessage? = null,
    val targeting: Targeting = Targeting(),
)
