/*
 * Describes one announcement decoded with kotlinx.serialization: keyed title and body text, a
 * start time, an optional end time, and targeting.
 */
package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the input, in which case priority is 50,
 * frequencyHours is 0, and endsAt and actionUrl are null.
 */
@Serializable
data class Announcement(
    val id: String,
    val type: String,
    val priority: Int = 50,
    val title: Map<String, String>,
    val body: Map<String, String>,
    val startsAt: Long,
    val endsAt: Long? = null,
    val frequencyHours: Int = 0,
    val actionUrl: String? = null,
    val targeting: Targeting = Targeting(),
)
