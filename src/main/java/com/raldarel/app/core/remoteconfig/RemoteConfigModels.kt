package com.raldarel.app.core.remoteconfig

import java.util.Locale

/** The single schema generation this build understands. */
const val SUPPORTED_SCHEMA = 1

/**
 * A placement is eligible iff the ads master switch and its format are on, the kill switch is off,
 * the id/format pair is known and its targeting matches. Without a config, a fallback placement for
 * the requested id and format is returned.
 */
fun decidePlacement(
    config: RemoteConfig?,
    id: String,
    format: String,
    versionCode: Int,
    country: String?,
    bucket: Int,
): Placement? {
    // With no config at all, ads are not suppressed: an enabled placement for exactly the
    // requested id and format is returned, so the kill switch cannot apply here.
    if (config == null) return Placement(id, format, true)
    val ads = config.ads
    // The kill switch wins even when ads are enabled.
    if (!ads.enabled || ads.killSwitch) return null
    // If the same id and format appear twice, only the first entry counts.
    val p = ads.placements.find { it.id == id && it.format == format } ?: return null
    // Any format outside these four counts as switched off, so its placement is never eligible.
    val master = when (p.format) {
        "banner" -> ads.formats.banner
        "interstitial" -> ads.formats.interstitial
        "native" -> ads.formats.native
        "rewarded" -> ads.formats.rewarded
        else -> false
    }
    return if (master && p.enabled && p.targeting.matches(versionCode, country, bucket)) p else null
}

/** The document that should be *acted on*: the cached doc if present and still within `expiresAt`,
 *  else `null`. */
fun RemoteConfig?.validAt(now: Long): RemoteConfig? = this?.takeIf { it.expiresAt > now }

/** Pick the string for the current locale, falling back progressively. */
fun Map<String, String>.localized(locale: Locale = Locale.getDefault()): String? =
    this[locale.toLanguageTag()] ?: this[locale.language] ?: this["en"] ?: values.firstOrNull()
