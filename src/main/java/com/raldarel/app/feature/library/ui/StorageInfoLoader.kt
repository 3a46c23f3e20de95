/*
 * A suspending loader that returns the StorageInfo from container.media, with the same
 * (CoroutineScope) -> result shape as the breakdown loader.
 */
package com.raldarel.app.feature.library.ui

import com.raldarel.app.AppContainer
import com.raldarel.app.core.storage.StorageInfo
import kotlinx.coroutines.CoroutineScope

internal class StorageInfoLoader(
    private val container: AppContainer,
) : suspend (CoroutineScope) -> StorageInfo {
    override suspend fun invoke(scope: CoroutineScope): StorageInfo =
        container.media.storageInfo()
}
