/*
 * Cancels one download by id through the container's downloads component.
 */
package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

suspend fun cancelDownload(container: AppContainer, id: String) {
    container.downloads.cancel(id)
}
