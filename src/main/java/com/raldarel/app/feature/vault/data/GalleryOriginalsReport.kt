/*
 * Holds the match list, plus counts of verified, invalid and inaccessible sources.
 */
package com.raldarel.app.feature.vault.data

data class GalleryOriginalsReport(
    val matches: List<GalleryOriginalMatch>,
    val verified: Int,
    val invalid: Int,
    val inaccessibleSources: Int,
)
