/*
 * Tries renaming the media file, requests write consent if that fails, then renames the download
 * record with a sanitized name either way.
 */
package com.raldarel.app.feature.downloads.ui

import android.content.IntentSender
import android.net.Uri
import com.raldarel.app.AppContainer
import com.raldarel.app.core.common.FileNames

suspend fun renameDownload(
    uri: Uri?,
    c: AppContainer,
    newName: String,
    id: String,
    writeConsent: (IntentSender) -> Unit,
) {
    val ok = uri?.let { c.media.rename(it, newName) } ?: false
    // A null uri skips the consent request.
    if (!ok && uri != null) c.media.writeRequest(listOf(uri))?.let(writeConsent)
    c.downloads.rename(id, FileNames.sanitize(newName))
}
