package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/** Which ad format families are enabled. */
@Serializable
data class AdFormats(
    val banner: Boolean = true,
    val native: Boolean = true,
    val interstitial: Boolean = true,
    val rewarded: Boolean = false,
)
