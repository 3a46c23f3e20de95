/*
 * Serializable update policy holding the latest, minimum-compatible and recommended version codes,
 * plus a critical flag and optional notes.
 */
package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be left out of the decoded input.
 */
@Serializable
data class UpdatePolicy(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minCompatibleVersionCode: Int,
    val recommendedVersionCode: Int,
    val critical: Boolean = false,
    val reminderHours: Int = 72,
    val notes: Map<String, String>? = null,
    val targeting: Targeting = Targeting()
)
