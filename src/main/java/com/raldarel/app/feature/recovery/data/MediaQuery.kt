package com.raldarel.app.feature.recovery.data

import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaKind
import com.raldarel.app.core.storage.MediaStoreRepository

/**
 * Every media query made here passes true as query's second argument.
 */
internal suspend fun MediaStoreRepository.queryMedia(kind: MediaKind): List<MediaItem> =
    query(kind, true)
