/*
 * Keeps only gallery matches that agree on size and SHA-256 with both the vault item's verified
 * metadata and a digest freshly computed from the gallery file.
 */
package com.raldarel.app.feature.vault.data

internal suspend fun VaultRepository.revalidateGalleryOriginals(
    matches: List<GalleryOriginalMatch>
): List<GalleryOriginalMatch> {
    // Each vault id is loaded once; ids whose item or verified metadata comes back null are
    // dropped, which rejects their matches.
    val verifiedMeta = matches.map(GalleryOriginalMatch::vaultId).distinct().mapNotNull { id ->
        dao.item(id)?.let { verifiedOriginalMeta(it) }?.let { id to it }
    }.toMap()
    // Only the first match per URI is kept, so each gallery file is hashed at most once.
    return matches.distinctBy(GalleryOriginalMatch::uri).filter { match ->
        val meta = verifiedMeta[match.vaultId]
        meta != null && meta.size == match.size &&
            meta.sha256.equals(match.sha256, ignoreCase = true) &&
            originalDigest(match.uri, match.size).equals(match.sha256, ignoreCase = true)
    }
}
