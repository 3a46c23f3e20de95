package com.raldarel.app.feature.tools.ui

import android.content.Context
import android.net.Uri
import com.raldarel.app.core.media.tools.PhotoTools

/** True if [uri]'s image has an alpha channel, as reported by [PhotoTools.hasAlpha]. */
internal fun hasPhotoAlpha(context: Context, uri: Uri): Boolean = PhotoTools.hasAlpha(context, uri)
