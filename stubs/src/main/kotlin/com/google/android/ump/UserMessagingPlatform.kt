// STAND-IN for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform),
// which is not served here: only what core/ads calls. It answers as for a user whom no consent
// rule covers: the consent update succeeds with consent not required, no form is shown, ads may be
// requested. Callbacks arrive on the main thread, as the SDK's do.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    private val main = Handler(Looper.getMainLooper())
    private val info = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = info

    /** No form is required, so none is shown and the listener hears no error. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        main.post { listener.onConsentFormDismissed(null) }
    }

    /** The options form closes as the user leaves it unchanged; without a consent rule there is none to show. */
    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        val required = info.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        main.post { listener.onConsentFormDismissed(if (required) null else FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required.")) }
    }

    internal fun post(block: () -> Unit) { main.post(block) }
}
