package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

/**
 * Persists the cleartext opt in by calling setAllowCleartext(true). [container] is the app wide dependency container.
 */
internal suspend fun allowCleartext(container: AppContainer) {
    // Always writes true; this call never clears the cleartext opt-in.
    container.settings.setAllowCleartext(true)
}
