/*
 * Pauses one download by id through the container's downloads component.
 */
package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

suspend fun pauseDownload(container: AppContainer, id: String) {
    container.downloads.pause(id)
}
