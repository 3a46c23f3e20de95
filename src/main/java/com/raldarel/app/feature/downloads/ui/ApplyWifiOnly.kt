package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

/** Persists the Wi-Fi-only toggle. */
suspend fun applyWifiOnly(c: AppContainer, on: Boolean) {
    c.settings.setWifiOnly(on)
}
