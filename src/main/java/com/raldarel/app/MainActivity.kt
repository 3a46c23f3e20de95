package com.raldarel.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.RaldaRelTheme
import com.raldarel.app.feature.downloads.data.SocialLinks
import com.raldarel.app.navigation.RaldaRelNavHost
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /** Keep the splash up until the first stored-settings load finishes. */
    private var settingsLoaded = false

    /** Deep-link target to consume once the nav host is composed. */
    private val pendingRoute = MutableStateFlow<String?>(null)
    /** URL from the Android share-sheet (ACTION_SEND), opened in downloads. */
    private val pendingUrl = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be called before super.onCreate().
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Requires the application class to be RaldaRelApp.
        val container = (application as RaldaRelApp).container

        // Hold the splash screen until the first settings read completes, so we
        // render the right theme on the first frame.
        splash.setKeepOnScreenCondition { !settingsLoaded }
        lifecycleScope.launch {
            val settings = container.settings.settings.first()
            // Set only after first() returns, which ends the splash hold.
            settingsLoaded = true
            // Returning user: gather ad consent now. First run defers this to onboarding.
            if (settings.onboardingDone) container.ads.gatherConsent(this@MainActivity)
            // Check for updates on launch.
            container.updates.check()
        }

        // Handle the intent that launched the activity.
        handleIntent(intent)

        // The launch intent was handled above, so pending values exist before the first
        // composition.
        setContent {
            val settingsState by container.settings.settings.collectAsState(initial = null)
            // Only the theme uses this fallback; the nav host waits for a real value, so
            // onboarding is never decided from the default.
            val settings = settingsState ?: AppSettings(onboardingDone = true)
            CompositionLocalProvider(LocalAppContainer provides container) {
                RaldaRelTheme(theme = settings.theme, reduceMotion = settings.reduceMotion) {
                    val state = settingsState
                    if (state != null) { // hold until first value (no theme flash)
                        val activity = this@MainActivity
                        RaldaRelNavHost(
                            // Decided once, so storing the done flag can't rebuild onboarding away.
                            startAtOnboarding = remember { !state.onboardingDone },
                            pendingRoute = pendingRoute,
                            pendingUrl = pendingUrl,
                            onOnboardingFinished = { container.ads.gatherConsent(activity) },
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The sync runs in the container scope, not lifecycleScope, so it is not tied to this
        // activity.
        val c = (application as RaldaRelApp).container
        // Sync push notifications, then clear the hold-open flag.
        c.scope.launch { c.push.sync() }
        c.session.holdOpen = false
    }

    // Intents delivered to an already running instance.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A newer intent overwrites a pending value that was not consumed yet.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            // A link that Routes cannot map leaves any earlier pending route in place.
            Intent.ACTION_VIEW -> intent.data?.let { uri ->
                Routes.fromDeepLink(uri)?.let { pendingRoute.value = it }
            }
            Intent.ACTION_SEND -> {
                // Shared text without a recognised link leaves both pending values unchanged.
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
                    SocialLinks.sharedUrl(text)?.let {
                        pendingUrl.value = it
                        // The URL is stored before the route switches to downloads, so it is
                        // already set when that route is emitted.
                        pendingRoute.value = "downloads"
                    }
                }
            }
        }
    }
}
