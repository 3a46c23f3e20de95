package com.raldarel.app.feature.library.ui

import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.navigation.Routes

/** Navigates to the media viewer for the given item. */
internal class MediaViewerOpener(
    private val go: (String) -> Unit,
    private val m: MediaItem,
) : () -> Unit {
    /**
     * Builds the viewer route from the item's uri and mime, then navigates.
     */
    override fun invoke() {
        go(Routes.mediaViewer(m.uri, m.mime))
    }
}
