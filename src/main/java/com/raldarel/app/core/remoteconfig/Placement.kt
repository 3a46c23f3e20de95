/*
 * Holds one remote-config placement entry; every field after enabled has a default value.
 */
package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/**
 * When decoding, id, format and enabled must be present; omitted fields take the defaults shown.
 */
@Serializable
data class Placement(
    val id: String,
    val format: String,
    val enabled: Boolean,
    val adUnitId: String? = null,
    val priority: Int = 50,
    val targeting: Targeting = Targeting(),
    val minIntervalSec: Int = 0,
    val sessionCap: Int = 0,
    val dailyCap: Int = 0,
)
