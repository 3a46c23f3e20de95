package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun removeDownload(container: AppContainer, id: String, back: () -> Unit) {
    // Runs before back(), so if remove throws, navigation never happens.
    container.downloads.remove(id)
    // Navigate back on the main thread.
    withContext(Dispatchers.Main.immediate) { back() }
}
