package com.raldarel.app.core.remoteconfig

import kotlinx.serialization.Serializable

@Serializable
data class Publisher(
    val name: String,
    val email: String? = null,
    val website: String? = null,
    val privacyPolicyUrl: String? = null,
    val address: String? = null,
) {
    /** Returns [website] only when it passes a basic scheme sanity check. */
    val safeWebsite: String?
        get() = website?.takeIf { it.startsWith("https://") }

    /** Returns [privacyPolicyUrl] only when it passes a basic scheme sanity check. */
    val safePrivacyPolicyUrl: String?
        get() = privacyPolicyUrl?.takeIf { it.startsWith("https://") }

    /** Returns [email] only when it looks like a valid address. */
    val safeEmail: String?
        get() = email?.trim()?.takeIf { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it) }
}
