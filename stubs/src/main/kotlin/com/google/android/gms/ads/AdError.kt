// STAND-IN for Google Mobile Ads (not served here): the load and show errors.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "AdError($code, $message, $domain)"

    companion object {
        const val UNDEFINED_DOMAIN = "undefined"
    }
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
