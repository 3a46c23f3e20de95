// STAND-IN for Google Mobile Ads (not served here): the banner view. Every load fails with no fill.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var size: AdSize? = null

    fun setAdSize(size: AdSize) { this.size = size }

    fun loadAd(request: AdRequest) {
        MobileAds.noFill { adListener?.onAdFailedToLoad(it) }
    }

    fun destroy() { adListener = null }
}
