package com.raldarel.app.navigation

import android.net.Uri

/**
 * Navigation routes and the builders that fill in their arguments.
 */
object Routes {
    const val HOME = "home"

    // Top-level destinations.
    const val RECOVER = "recover"
    const val DOWNLOADS = "downloads"
    const val VAULT = "vault"
    const val TOOLS = "tools"
    val topLevel = listOf(HOME, RECOVER, DOWNLOADS, VAULT, TOOLS)

    // Recover flow
    const val RECOVER_SCAN = "recover/scan"
    /**
     * Each {name} placeholder must stay in step with the builder that fills it.
     */
    const val RECOVER_RESULTS = "recover/results/{scanId}"
    const val RECOVER_HISTORY = "recover/history"
    const val RECOVER_PREVIEW = "recover/preview/{resultId}"
    fun recoverResults(scanId: String) = "recover/results/$scanId"
    fun recoverPreview(id: Long) = "recover/preview/$id"

    // Downloads
    const val DOWNLOAD_SETTINGS = "downloads/settings"
    const val DOWNLOAD_DETAILS = "downloads/{id}"
    fun downloadDetails(id: String) = "downloads/$id"

    // Vault
    const val VAULT_RESTORE = "vault/restore"
    const val VAULT_BACKUP = "vault/backup"
    const val VAULT_DELETED = "vault/deleted"
    const val VAULT_SETTINGS = "vault/settings"
    const val VAULT_KEY_GUIDE = "vault/guide"
    const val VAULT_ALBUM = "vault/album/{albumId}"
    const val VAULT_VIEWER = "vault/view/{itemId}"
    fun vaultAlbum(id: String) = "vault/album/$id"
    fun vaultViewer(id: String) = "vault/view/$id"

    // Library
    const val LIBRARY = "library?tab={tab}"
    const val DUPLICATES = "library/duplicates?mode={mode}"
    const val LARGE_FILES = "library/large"
    const val CLEANUP = "library/cleanup"
    const val ANALYTICS = "library/analytics"
    const val HISTORY = "history"
    /** [tab] selects the sub-tab (default "all"). */
    fun library(tab: String = "all") = "library?tab=$tab"

    // Media viewer / File Details
    const val MEDIA_VIEWER = "media/view?uri={uri}&mime={mime}"
    const val FILE_DETAILS = "media/details?uri={uri}&mime={mime}"
    /**
     * Both values are encoded so a '&', '?' or '=' inside them cannot split the query.
     */
    fun mediaViewer(uri: Uri, mime: String) =
        "media/view?uri=${Uri.encode(uri.toString())}&mime=${Uri.encode(mime)}"
    fun fileDetails(uri: Uri, mime: String) =
        "media/details?uri=${Uri.encode(uri.toString())}&mime=${Uri.encode(mime)}"
    fun duplicates(mode: String = "exact") = "library/duplicates?mode=$mode"

    // Tools
    const val TOOL = "tools/{tool}?uri={uri}"           // optional uri
    /**
     * With no uri the query is dropped entirely, e.g. tool("crop") gives "tools/crop".
     */
    fun tool(tool: String, uri: Uri? = null): String =
        "tools/$tool" + (uri?.let { "?uri=${Uri.encode(it.toString())}" } ?: "")

    // Settings index and sub-pages
    const val SETTINGS = "settings"
    const val SETTINGS_PAGE = "settings/{page}"
    fun settings(page: String) = "settings/$page"

    /**
     * Resolve a `raldarel://` deep link to an in-app route. Returns null for a
     * foreign scheme or an unknown path.
     *   raldarel://home | vault | tools | settings
     *   raldarel://recover          → Recover
     *   raldarel://recover/scan     → Recover scan
     *   raldarel://downloads        → Downloads index
     *   raldarel://downloads/{id}   → that download's details (if the ID is a 36-char UUID)
     *   raldarel://library          → Library, "all" tab
     */
    fun fromDeepLink(uri: Uri): String? {
        if (uri.scheme != "raldarel") return null
        val segs = buildList {
            uri.host?.let { add(it) }
            addAll(uri.pathSegments)
        }
        // No host and no path give an empty list, which falls to null.
        return when (segs.firstOrNull()) {
            "home" -> HOME
            "vault" -> VAULT
            "tools" -> TOOLS
            "settings" -> SETTINGS
            "library" -> library()
            "recover" -> if (segs.getOrNull(1) == "scan") RECOVER_SCAN else RECOVER
            "downloads" -> {
                val id = segs.getOrNull(1)
                // Only lowercase hex and hyphens pass, in any order; uppercase IDs fall back to
                // the index.
                if (id != null && id.matches(Regex("[0-9a-f-]{36}"))) downloadDetails(id) else DOWNLOADS
            }
            else -> null
        }
    }
}
