package com.raldarel.app.feature.onboarding

import androidx.compose.foundation.pager.PagerState
import com.raldarel.app.core.datastore.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Avanza una página. */
private suspend fun animateToNextPage(pager: PagerState) {
    // Suspends until the scroll animation ends; targets one past the current page.
    pager.animateScrollToPage(pager.currentPage + 1)
}

/** Marca el onboarding hecho y navega. */
internal suspend fun finishOnboarding(settings: SettingsRepository, onFinished: () -> Unit) {
    // Stored before onFinished runs, so navigation happens only after this returns.
    settings.setOnboardingDone()
    // Navegar desde el Main dispatcher.
    withContext(Dispatchers.Main.immediate) { onFinished() }
}
