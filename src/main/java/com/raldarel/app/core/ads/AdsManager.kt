package com.raldarel.app.core.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.raldarel.app.BuildConfig
import com.raldarel.app.core.datastore.SettingsRepository
import com.raldarel.app.core.remoteconfig.RemoteConfigRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AdsManager(
    private val context: Context,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
    private val remoteConfig: RemoteConfigRepository,
) {
    /**
     * Always true, so the enabled checks below never return early.
     */
    val enabled get() = BuildConfig.ADS_ENABLED
    @Volatile var sensitiveScreenVisible = false

    /** True while the user is mid-task; the interstitial is not shown while this is set. */
    @Volatile var busyProcessing = false

    data class Resolved(
        val id: String,
        val format: String,
        val unitId: String,
        val minIntervalSec: Int,
        val sessionCap: Int,
        val dailyCap: Int,
    )

    private val initialized = AtomicBoolean(false)
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()
    private val _privacyOptionsRequired = MutableStateFlow(false)
    val privacyOptionsRequired: StateFlow<Boolean> = _privacyOptionsRequired.asStateFlow()
    /** Consent information obtained by the last gatherConsent call. */
    private var consent: ConsentInformation? = null

    /**
     * Requests a consent info update through Google's Consent SDK, shows the consent form
     * if required and initializes ads once they may be requested.
     */
    fun gatherConsent(activity: Activity) {
        if (!enabled) return
        val sdk = UserMessagingPlatform.getConsentInformation(activity)
        consent = sdk
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        sdk.requestConsentInfoUpdate(activity, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                _privacyOptionsRequired.value =
                    sdk.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
                if (sdk.canRequestAds()) initialize()
            }
        }, { _ ->
            // Offline / first-launch: still initialize if we previously got consent.
            if (sdk.canRequestAds()) initialize()
        })
        // Offline / first-launch: still initialize if we previously got consent.
        if (sdk.canRequestAds()) initialize()
    }

    /** Opens the consent-form privacy options so the user can change ads consent later. */
    fun showPrivacyOptions(activity: Activity, onDone: () -> Unit = {}) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {
            // Recomputed after the form closes, so ready turns false if consent was withdrawn, and
            // is true only once initialize has run.
            _ready.value = consent?.canRequestAds() == true && initialized.get()
            onDone()
        }
    }

    private fun initialize() {
        // gatherConsent can reach this from several callbacks and directly, and compareAndSet lets
        // only the first call initialize.
        if (!initialized.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            MobileAds.initialize(context) {}
            _ready.value = true
            loadInterstitial()
        }
    }

    fun request(): AdRequest = AdRequest.Builder().build()

    private val capPrefs by lazy { context.getSharedPreferences("ad_caps", Context.MODE_PRIVATE) }

    private fun dayKey(id: String): String {
        // Whole days since the epoch in UTC, so daily caps reset at UTC midnight. For example,
        // 1,700,000,000,000 ms gives day 19675 and the key "<id>_19675".
        val today = System.currentTimeMillis() / 86_400_000L
        return "${id}_$today"
    }

    private fun defaultUnit(format: String): String? = when (format) {
        "banner" -> "ca-app-pub-3940256099942544/9214589741"
        "native" -> "ca-app-pub-3940256099942544/2247696110"
        "interstitial" -> "ca-app-pub-3940256099942544/1033173712"
        else -> null
    }

    /**
     * Resolves a placement to an ad unit.
     * Returns null when ads are off, a sensitive screen is visible, the format is
     * unsupported, no unit is available, or any cap is reached.
     */
    fun resolve(id: String): Resolved? {
        if (!enabled || sensitiveScreenVisible) return null
        val format = AdPlacements.formats[id] ?: return null
        // Rewarded ads are not supported.
        if (format == "rewarded") return null
        val cfg = remoteConfig.placement(id, format) ?: return null
        val unit = AdPlacements.chooseUnitId(cfg.adUnitId, BuildConfig.DEBUG, defaultUnit(format)) ?: return null
        // A cap of zero or less means that cap is unlimited.
        if (cfg.sessionCap > 0 && (sessionCounts[id] ?: 0) >= cfg.sessionCap) return null
        if (cfg.dailyCap > 0 && capPrefs.getInt(dayKey(id), 0) >= cfg.dailyCap) return null
        return Resolved(id, format, unit, cfg.minIntervalSec, cfg.sessionCap, cfg.dailyCap)
    }

    /** Records an impression against a placement's per-session and per-day caps. */
    fun recordShown(id: String) {
        // Starts a new placement at 1 and otherwise adds 1.
        sessionCounts.merge(id, 1) { a, b -> a + b }
        val key = dayKey(id)
        val e = capPrefs.edit()
        e.putInt(key, capPrefs.getInt(key, 0) + 1)
        e.apply()
    }

    private val sessionCounts = ConcurrentHashMap<String, Int>()
    private var interstitial: InterstitialAd? = null

    internal fun loadInterstitial() {
        // Skips loading before initialization or while an ad is already cached, so loads are never
        // stacked.
        if (!_ready.value || interstitial != null) return
        val r = resolve(AdPlacements.RESULTS_INTERSTITIAL) ?: return
        scope.launch(Dispatchers.Main) {
            InterstitialAd.load(context, r.unitId, request(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { interstitial = ad }
                override fun onAdFailedToLoad(error: LoadAdError) { interstitial = null }
            })
        }
    }

    fun onWorkflowCompleted(activity: Activity) {
        if (!enabled) return
        scope.launch(Dispatchers.Main) {
            // Recorded before adState is read, so the count includes the workflow just finished.
            settings.recordWorkflow()
            val (last, workflows) = settings.adState()
            val now = System.currentTimeMillis()
            // Taken into a local so that clearing the field from a callback cannot change the ad
            // this run shows.
            val ad = interstitial
            // No fill? The workflow was already recorded —
            // simply skip this show and preload the next fill without interrupting the user.
            if (ad == null) { loadInterstitial(); return@launch }
            // Resolving again at show time re-checks the sensitive screen, the caps and the
            // interval against the current config.
            val r = resolve(AdPlacements.RESULTS_INTERSTITIAL) ?: return@launch
            // The gap never drops below 300 s: a configured 120 gives 300,000 ms, and 600 gives
            // 600,000 ms.
            val minGapMs = max(AdPlacements.INTERSTITIAL_MIN_INTERVAL_SEC, r.minIntervalSec).toLong() * 1000L
            // Requires at least two recorded workflows, so the first completed workflow never
            // shows an interstitial.
            if (sensitiveScreenVisible || busyProcessing || workflows < 2 || now - last < minGapMs) return@launch
            // Both outcomes clear the cached ad; otherwise the null check in loadInterstitial
            // would block every later load.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() { interstitial = null; loadInterstitial() }
                override fun onAdFailedToShowFullScreenContent(e: AdError) { interstitial = null; loadInterstitial() }
            }
            // Both counters are updated before show, and the failure callback does not undo them,
            // so a failed show still counts toward the gap and caps.
            settings.recordInterstitial(now)
            recordShown(r.id)
            ad.show(activity)
        }
    }
}
