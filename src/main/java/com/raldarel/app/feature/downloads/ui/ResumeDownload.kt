/*
 * Resumes one download by id through the container's downloads component.
 */
package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer

suspend fun resumeDownload(container: AppContainer, id: String) {
    container.downloads.resume(id)
}
