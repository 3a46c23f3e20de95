/*
 * A suspending one-call wrapper that passes the toggle's value unchanged to the container's
 * settings store.
 */
package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

/** Persists the download-notifications toggle. */
suspend fun applyDownloadNotifications(c: AppContainer, on: Boolean) {
    c.settings.setDownloadNotifications(on)
}
