package com.raldarel.app.feature.home

import com.raldarel.app.AppContainer
import com.raldarel.app.core.storage.StorageInfo

/**
 * Loads the home storage readout from the media repository of [container].
 */
internal suspend fun loadStorageInfo(
    container: AppContainer,
): StorageInfo = container.media.storageInfo()
