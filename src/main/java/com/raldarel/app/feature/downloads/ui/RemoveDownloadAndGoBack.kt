package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** After the user confirms, drops the row and returns to the list. */
suspend fun removeDownloadAndGoBack(c: AppContainer, id: String, back: () -> Unit) {
    c.downloads.remove(id)
    // The row is removed before navigating back. Immediate skips a redispatch when already on
    // Main.
    withContext(Dispatchers.Main.immediate) { back() }
}
