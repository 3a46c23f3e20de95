package com.raldarel.app.core.remoteconfig

/** Flag state of a single feature. */
data class FeatureState(
    val enabled: Boolean,
    val maintenance: Boolean,
    val message: String?,
) {
    /**
     * Maintenance blocks a feature even while it is enabled.
     */
    val blocked: Boolean get() = !enabled || maintenance
}
