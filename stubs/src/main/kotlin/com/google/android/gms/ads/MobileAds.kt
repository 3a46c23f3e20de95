// STAND-IN for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served
// here: only what core/ads calls. It answers as an ad network with no ads: initialisation
// completes, every load fails with "no fill". Callbacks arrive on the main thread, as the SDK's do.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        main.post { listener.onInitializationComplete(InitializationStatus(emptyMap())) }
    }

    /** Delivers the load failure every request gets: the network has no ad to serve. */
    internal fun noFill(deliver: (LoadAdError) -> Unit) {
        main.post { deliver(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", AdError.UNDEFINED_DOMAIN)) }
    }
}
