// STAND-IN for Google's User Messaging Platform (not served here): the consent request.
package com.google.android.ump

class ConsentRequestParameters private constructor(val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var underAge = false
        fun setTagForUnderAgeOfConsent(value: Boolean): Builder = apply { underAge = value }
        fun build(): ConsentRequestParameters = ConsentRequestParameters(underAge)
    }
}
