// STAND-IN for Google Mobile Ads (not served here): the native ad loader. Every load fails with no
// fill, so its native-ad listener is never called.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(private val listener: AdListener?) {

    fun loadAd(request: AdRequest) {
        MobileAds.noFill { listener?.onAdFailedToLoad(it) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null

        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener): Builder = this
        fun withAdListener(listener: AdListener): Builder = apply { this.listener = listener }
        fun withNativeAdOptions(options: NativeAdOptions): Builder = this
        fun build(): AdLoader = AdLoader(listener)
    }
}
