// STAND-IN for Google Mobile Ads (not served here): the banner size.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The anchored adaptive banner height: 50 dp, or 90 dp for slots 728 dp and wider. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, if (width >= 728) 90 else 50)
    }
}
