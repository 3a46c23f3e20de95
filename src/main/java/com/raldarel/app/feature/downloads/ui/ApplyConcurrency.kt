package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

/** Persists the parallel-download limit from the slider. */
suspend fun applyConcurrency(c: AppContainer, v: Float) {
    // toInt truncates toward zero, so a slider value of 2.9 stores 2.
    c.settings.setConcurrency(v.toInt())
}
