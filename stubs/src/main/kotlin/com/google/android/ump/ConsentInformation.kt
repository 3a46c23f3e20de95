// STAND-IN for Google's User Messaging Platform (not served here): the consent state. Unknown until
// the first update, which finds consent not required.
package com.google.android.ump

import android.app.Activity

class ConsentInformation internal constructor() {
    @Volatile private var updated = false

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = if (updated) PrivacyOptionsRequirementStatus.NOT_REQUIRED else PrivacyOptionsRequirementStatus.UNKNOWN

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
