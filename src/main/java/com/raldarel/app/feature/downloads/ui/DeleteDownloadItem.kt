package com.raldarel.app.feature.downloads.ui

import android.content.Context
import android.content.IntentSender
import android.net.Uri
import com.raldarel.app.AppContainer

/** Deletes the saved file then the row; if the file can't be deleted, asks the user for delete consent. */
suspend fun deleteDownloadItem(
    c: AppContainer,
    id: String,
    uri: Uri,
    ctx: Context,
    back: () -> Unit,
    deleteConsent: (IntentSender) -> Unit,
) {
    // Any exception from delete, or zero rows deleted, counts as not deleted and leads to the
    // consent request instead.
    val gone = runCatching { ctx.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)
    // The row is dropped only once the file is gone, so a failed delete keeps it listed.
    if (gone) { c.downloads.remove(id); back(); return }
    // A null request ends here with both file and row kept.
    val intent = c.media.deleteRequest(listOf(uri)) ?: return
    deleteConsent(intent)
}
