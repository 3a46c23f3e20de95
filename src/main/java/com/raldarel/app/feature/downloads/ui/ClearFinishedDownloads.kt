/*
 * A suspending wrapper that delegates straight to the container's downloads store, adding no
 * logic.
 */
package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

/** Clears finished downloads. */
suspend fun clearFinishedDownloads(c: AppContainer) {
    c.downloads.clearFinished()
}
