package com.raldarel.app.feature.downloads.data

import java.net.URI

/** Links to video posts that the local social video engine downloads instead of a plain GET. */
object SocialLinks {
    private val HOSTS = setOf(
        "youtube.com", "youtu.be", "tiktok.com", "instagram.com", "x.com", "twitter.com",
        "facebook.com", "fb.watch", "vimeo.com",
    )
    private val LINK = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)

    fun supported(url: String): Boolean {
        val host = runCatching { URI(url.trim()).host }.getOrNull()?.lowercase()?.removePrefix("www.")
            ?.removePrefix("m.") ?: return false
        return HOSTS.any { host == it || host.endsWith(".$it") }
    }

    /** The first web link in text shared from another app, without trailing punctuation. */
    fun sharedUrl(text: String): String? = LINK.find(text)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')')
}
