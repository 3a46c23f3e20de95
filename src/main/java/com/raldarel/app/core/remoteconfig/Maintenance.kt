/*
 * Describes a maintenance notice that kotlinx.serialization can decode.
 */
package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as an inactive "info" notice with no time
 * bounds.
 */
@Serializable
data class Maintenance(
    val active: Boolean = false,
    val severity: String = "info",
    val startsAt: Long? = null,
    val endsAt: Long? = null,
    val message: Map<String, String>? = null,
    val affectedFeatures: List<String> = emptyList(),
)
