package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

/** Turns off cleartext downloads. */
suspend fun disableCleartext(c: AppContainer) {
    // Always writes false. Nothing here turns cleartext back on.
    c.settings.setAllowCleartext(false)
}
