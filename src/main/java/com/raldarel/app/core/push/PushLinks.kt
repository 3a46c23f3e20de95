package com.raldarel.app.core.push

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Checks the links a push carries before the app opens or fetches them. */
object PushLinks {

    /** The push's action link when it is an absolute https URL, else null (the tap opens the app). */
    fun action(url: String?): String? =
        url?.trim()?.toHttpUrlOrNull()?.takeIf { it.isHttps }?.toString()

    /**
     * The push image as an https URL: a relative [raw] path is resolved against [origin], an
     * absolute one is kept. Null when it is missing or resolves to anything but https.
     */
    fun image(raw: String?, origin: String): String? {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return origin.toHttpUrlOrNull()?.resolve(value)?.takeIf { it.isHttps }?.toString()
    }
}
