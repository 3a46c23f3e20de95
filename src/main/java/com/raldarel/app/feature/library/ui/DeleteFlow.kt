package com.raldarel.app.feature.library.ui

import com.raldarel.app.core.storage.MediaItem

/** Arranca el borrado de los elementos dados. */
class DeleteFlow(val start: (List<MediaItem>) -> Unit)
