// STAND-IN for Google's User Messaging Platform (not served here): the consent state. Unknown until
// the first update, which finds consent not required; where a test places the user under a consent
// rule ([underConsentRule]), the privacy options are required as well.
package com.google.android.ump

import android.app.Activity

class ConsentInformation internal constructor() {
    @Volatile private var updated = false
    @Volatile var underConsentRule = false

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = when {
            !updated -> PrivacyOptionsRequirementStatus.UNKNOWN
            underConsentRule -> PrivacyOptionsRequirementStatus.REQUIRED
            else -> PrivacyOptionsRequirementStatus.NOT_REQUIRED
        }

    fun canRequestAds(): Boolean = updated

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        UserMessagingPlatform.post {
            updated = true
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}
