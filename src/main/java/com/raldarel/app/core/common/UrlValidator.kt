package com.raldarel.app.core.common

import java.net.IDN
import java.net.InetAddress
import java.net.URI

/**
 * Validates user-typed remote-server URLs: only http(s) schemes, no credentials
 * in the URL, no loopback / link-local literal hosts unless allowed, and
 * cleartext (`http://`) only when the caller allows it.
 */
object UrlValidator {

    sealed interface Verdict {
        data class Ok(val uri: URI, val insecure: Boolean) : Verdict
        data class Rejected(val reason: Reason) : Verdict
    }

    enum class Reason {
        EMPTY,
        MALFORMED,
        UNSUPPORTED_SCHEME,
        CLEARTEXT_DISABLED,
        PRIVATE_ADDRESS,
        CREDENTIALS_IN_URL,
    }

    fun validate(input: String, allowCleartext: Boolean, allowPrivateHosts: Boolean = false): Verdict {
        val raw = input.trim()
        if (raw.isEmpty()) return Verdict.Rejected(Reason.EMPTY)

        // Allow users to omit the scheme — assume https.
        val withScheme = if ("://" in raw) raw else "https://$raw"
        // The URI constructor rejects spaces; any other illegal character throws and is reported
        // as MALFORMED.
        val uri = runCatching { URI(withScheme.replace(" ", "%20")) }.getOrNull()
            ?: return Verdict.Rejected(Reason.MALFORMED)

        val scheme = uri.scheme?.lowercase() ?: return Verdict.Rejected(Reason.MALFORMED)
        if (scheme != "https" && scheme != "http") return Verdict.Rejected(Reason.UNSUPPORTED_SCHEME)

        // Host is null when the authority is not a valid server name, for example when it contains
        // an underscore.
        val host = uri.host ?: return Verdict.Rejected(Reason.MALFORMED)
        if (uri.rawUserInfo != null) return Verdict.Rejected(Reason.CREDENTIALS_IN_URL)

        // Reject hosts that cannot be converted to an ASCII (A-label) form.
        val ascii = runCatching { IDN.toASCII(host) }.getOrNull()
        // Only the success of the conversion is used; the returned URI and the private-host check
        // still use the original host.
        if (ascii == null) return Verdict.Rejected(Reason.MALFORMED)

        if (!allowPrivateHosts && isLiteralPrivate(host)) {
            return Verdict.Rejected(Reason.PRIVATE_ADDRESS)
        }

        val insecure = scheme == "http"
        if (insecure && !allowCleartext) return Verdict.Rejected(Reason.CLEARTEXT_DISABLED)

        return Verdict.Ok(uri, insecure)
    }

    /** Cheap host-level filter on localhost names and literal IP addresses. */
    private fun isLiteralPrivate(host: String): Boolean {
        // URI.host keeps the brackets around IPv6 literals.
        val h = host.trim('[', ']').lowercase()
        if (h == "localhost" || h.endsWith(".localhost")) return true
        // Only literal-looking hosts reach getByName, so host names never trigger a DNS lookup
        // here.
        val looksLiteral = h.all { it.isDigit() || it == '.' } || h.contains(':')
        if (!looksLiteral) return false
        val addr = runCatching { InetAddress.getByName(h) }.getOrNull() ?: return false
        // Only loopback, link-local and wildcard addresses are rejected.
        return addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isAnyLocalAddress
    }

    /**
     * Falls back to the input string when parsing fails or there is no host.
     */
    fun originLabel(url: String): String = runCatching { URI(url).host ?: url }.getOrDefault(url)
}
