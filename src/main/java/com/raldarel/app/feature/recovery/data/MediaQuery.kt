package com.raldarel.app.feature.recovery.data

import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaKind
import com.raldarel.app.core.storage.MediaStoreRepository

/**
 * Only the trashed items of [kind]: every media query made here passes true as trashedOnly.
 */
internal suspend fun MediaStoreRepository.queryTrashed(kind: MediaKind): List<MediaItem> =
    query(kind, true)
