/*
 * Defines the ad placement keys and the format each uses, sets a 300-second minimum gap between
 * interstitials, and picks which ad unit id to load. That choice prefers a well-formed remote id
 * outside debug builds and otherwise falls back to the built-in id.
 */
package com.raldarel.app.core.ads

object AdPlacements {
    const val HOME_BANNER = "home_banner"
    const val DOWNLOADS_NATIVE = "downloads_native"
    const val MEDIA_LIBRARY_NATIVE = "media_library_native"
    const val TOOLS_NATIVE = "tools_banner"
    const val RESULTS_INTERSTITIAL = "operation_results_interstitial"
    const val OPTIONAL_REWARDED = "optional_rewarded"
    const val INTERSTITIAL_MIN_INTERVAL_SEC = 300
    val formats = mapOf(
        HOME_BANNER to "banner",
        DOWNLOADS_NATIVE to "native",
        MEDIA_LIBRARY_NATIVE to "native",
        TOOLS_NATIVE to "native",
        RESULTS_INTERSTITIAL to "interstitial",
        OPTIONAL_REWARDED to "rewarded",
    )
    /**
     * Matches only a whole string of "ca-app-pub-", sixteen digits, a slash and ten digits. Any
     * other remote value makes chooseUnitId return builtIn.
     */
    val AD_UNIT_ID = Regex("""^ca-app-pub-\d{16}/\d{10}$""")

    // The remote unit id is used only outside debug builds and only when it is well-formed.
    fun chooseUnitId(
        remote: String?,
        debug: Boolean,
        builtIn: String?,
    ): String? = remote?.takeIf { !debug && AD_UNIT_ID.matches(it) } ?: builtIn
}
