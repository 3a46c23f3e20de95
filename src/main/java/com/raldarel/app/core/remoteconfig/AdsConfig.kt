package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/**
 * Ads settings read from remote config.
 *
 * The top-level [enabled] / [killSwitch] / [formats] control the ads layer;
 * [placements] holds the per-screen placement entries.
 */
@Serializable
data class AdsConfig(
    /** Whether ads are enabled. */
    val enabled: Boolean = true,
    /** Hard off switch for all ads. */
    val killSwitch: Boolean = false,
    val formats: AdFormats = AdFormats(),
    val placements: List<Placement> = emptyList(),
)
