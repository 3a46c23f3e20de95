package com.raldarel.app.core.ads

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.Ms

/**
 * Inline AdMob views. Everything degrades gracefully: if ads are disabled or not
 * initialized yet, [BannerAd]/[NativeAdCard] render nothing — no placeholder boxes, no layout
 * jumps.
 */

/**
 * Adaptive anchored banner sized to the container. Collapses if the load fails.
 */
@Composable
fun BannerAd(placement: String, modifier: Modifier = Modifier) {
    val c = LocalAppContainer.current
    val ads = c.ads
    val ready by ads.ready.collectAsState()
    // Re-resolve when Remote Config refreshes, not just per placement.
    val config by c.remoteConfig.config.collectAsState()
    if (!ads.enabled || !ready) return
    // A placement whose configured format is not banner renders nothing here.
    val resolved = remember(placement, config) { ads.resolve(placement) }?.takeIf { it.format == "banner" } ?: return

    // Adaptive banner needs the slot width in whole dp (container width minus 32 dp).
    val density = LocalDensity.current
    // For example, a 412 dp wide container gives a 380 dp ad width.
    val widthDp = with(density) { LocalWindowInfo.current.containerSize.width.toDp().value.toInt() } - 32
    var failed by remember { mutableStateOf(false) }
    // The flag is never reset, so a failed banner stays hidden for the rest of this composition.
    if (failed) return

    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { ctx ->
            AdView(ctx).apply {
                adUnitId = resolved.unitId
                setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, widthDp))
                adListener = object : AdListener() {
                    // Flipping this removes the AndroidView, which runs onRelease and destroys the
                    // AdView.
                    override fun onAdFailedToLoad(e: LoadAdError) { failed = true }
                    // Counts impressions, not loads.
                    override fun onAdImpression() { ads.recordShown(resolved.id) }
                }
                // The factory runs once per AdView, so each view loads a single ad.
                loadAd(ads.request())
            }
        },
        onRelease = { it.destroy() },
    )
}

/**
 * A native ad rendered with the inflated R.layout.native_ad (ad_headline, ad_body, ad_cta,
 * ad_icon, ad_media). Never shows an empty box — it simply isn't there until loaded.
 */
@Composable
fun NativeAdCard(placement: String, modifier: Modifier = Modifier) {
    val c = LocalAppContainer.current
    val ads = c.ads
    val ready by ads.ready.collectAsState()
    // Re-resolve when Remote Config refreshes, not just per placement.
    val config by c.remoteConfig.config.collectAsState()
    if (!ads.enabled || !ready) return
    val resolved = remember(placement, config) { ads.resolve(placement) }?.takeIf { it.format == "native" } ?: return
    val context = LocalContext.current

    var nativeAd by remember { mutableStateOf<NativeAd?>(null) }

    // Keyed on the unit id, so a Remote Config refresh reloads the ad only when it resolves to a
    // different unit.
    DisposableEffect(resolved.unitId) {
        var disposed = false
        val loader = AdLoader.Builder(context, resolved.unitId)
            // An ad that arrives after dispose is destroyed at once instead of being kept.
            .forNativeAd { ad -> if (disposed) ad.destroy() else nativeAd = ad }
            .withAdListener(object : AdListener() {
                override fun onAdImpression() { ads.recordShown(resolved.id) }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
            .build()
        loader.loadAd(ads.request())
        // Reads nativeAd at dispose time, so the ad that actually loaded is destroyed when the
        // unit id changes or the card leaves composition, and the card stops showing it.
        onDispose { disposed = true; nativeAd?.destroy(); nativeAd = null }
    }

    // Renders nothing until forNativeAd stores an ad; that state write triggers the recomposition
    // that shows the card.
    val loaded = nativeAd ?: return
    MsCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.ad_label),
            style = Ms.type.labelSmall,
            color = Ms.colors.textSecondary,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { ctx ->
                LayoutInflater.from(ctx).inflate(R.layout.native_ad, FrameLayout(ctx), false) as NativeAdView
            },
            update = { nativeAdView ->
                nativeAdView.headlineView = nativeAdView.findViewById<TextView>(R.id.ad_headline).apply {
                    text = loaded.headline
                }
                nativeAdView.bodyView = nativeAdView.findViewById<TextView>(R.id.ad_body).apply {
                    text = loaded.body.orEmpty()
                }
                nativeAdView.callToActionView = nativeAdView.findViewById<Button>(R.id.ad_cta).apply {
                    text = loaded.callToAction.orEmpty()
                    // Hides the button when the ad has no call to action, instead of showing it
                    // with empty text.
                    visibility = if (loaded.callToAction == null) View.GONE else View.VISIBLE
                }
                nativeAdView.iconView = nativeAdView.findViewById<ImageView>(R.id.ad_icon).apply {
                    val drawable = loaded.icon?.drawable
                    if (drawable != null) {
                        setImageDrawable(drawable)
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
                nativeAdView.mediaView = nativeAdView.findViewById(R.id.ad_media)
                nativeAdView.setNativeAd(loaded)
            },
        )
    }
}
