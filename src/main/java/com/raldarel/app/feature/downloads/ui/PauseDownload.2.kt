package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.AppContainer
import com.raldarel.app.core.database.DownloadEntity

/**
 * Only the entity's id is passed on; other fields are ignored.
 */
suspend fun pauseDownload(container: AppContainer, entity: DownloadEntity) = container.downloads.pause(entity.id)
