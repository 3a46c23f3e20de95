package com.raldarel.app.feature.library.ui

internal class StorageInfoLoader(
    private val container: com.raldarel.app.AppContainer,
) : suspend (kotlinx.coroutines.CoroutineScope) -> com.raldarel.app.core.storage.StorageInfo {
    /**
     * Delegates to the media store on the container for storage totals.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): com.raldarel.app.core.storage.StorageInfo =
        container.media.storageInfo()
}
