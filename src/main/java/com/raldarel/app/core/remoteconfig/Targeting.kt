package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

/**
 * The targeting half of a remote-config entry. Every field is optional in the JSON.
 */
@Serializable
data class Targeting(
    /** Matches only these country codes. Empty = all countries. */
    val countriesInclude: List<String> = emptyList(),

    /** Excludes these country codes. Takes precedence over [countriesInclude]. */
    val countriesExclude: List<String> = emptyList(),

    /** Minimum app version code (inclusive). 0 = any. */
    val minVersionCode: Int = 0,

    /** Maximum app version code (inclusive). null = no upper bound. */
    val maxVersionCode: Int? = null,

    /** Buckets below this value match. */
    val rolloutPercent: Int = 100,
) {
    /**
     * @param versionCode the running app's version code.
     * @param country     the user's country code, or null if unknown.
     * @param bucket      a per-user bucket compared against [rolloutPercent].
     */
    fun matches(versionCode: Int, country: String?, bucket: Int): Boolean {
        if (versionCode < minVersionCode) return false
        if (maxVersionCode != null && versionCode > maxVersionCode) return false
        // An unknown country skips the exclude check, so only the include list can reject it.
        if (country != null && country in countriesExclude) return false
        // An unknown country never passes a non-empty include list.
        if (countriesInclude.isNotEmpty() && (country == null || country !in countriesInclude)) return false
        // Strict less-than: 25 admits buckets 0 through 24, and 0 admits no bucket at or above 0.
        return bucket < rolloutPercent
    }
}
