/*
 * Passes deletion of the given media URIs back through the caller's Compose state, and returns
 * nothing. A non-null sender in consent is for the caller to launch. legacyRemoval and a snackbar
 * report the legacy path.
 */
package com.raldarel.app.feature.vault.ui

import android.content.Context
import android.net.Uri
import android.content.IntentSender
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.storage.MediaStoreRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Requests a system trash consent first; without one, falls back to legacy deletion.
internal suspend fun deleteOriginals(
    container: AppContainer,
    uris: List<Uri>,
    snackbar: SnackbarHostState,
    ctx: Context,
    consent: MutableState<IntentSender?>,
    legacyRemoval: MutableState<List<Uri>?>,
) {
    try {
        // The trash request runs on the IO dispatcher. A null result means no consent sender came
        // back.
        val sender = withContext(Dispatchers.IO) { container.media.trashRequest(uris, true) }
        if (sender != null) {
            // Returning here keeps the legacy deletion from also running.
            consent.value = sender; return
        }
        when (val result = container.media.deleteLegacy(uris)) {
            is MediaStoreRepository.DeleteOutcome.NeedsConsent -> {
                // Only this branch sets legacyRemoval. The trash path leaves it as it was.
                legacyRemoval.value = uris
                consent.value = result.sender
            }

            is MediaStoreRepository.DeleteOutcome.Done ->
                snackbar.showSnackbar(
                    ctx.getString(
                        if (result.deleted > 0) R.string.vault_originals_removed
                        else R.string.vault_import_original_note
                    ),
                )
        }
    } catch (_: Exception) {
        // Any exception from either call ends on the same note shown when nothing was deleted.
        snackbar.showSnackbar(ctx.getString(R.string.vault_import_original_note))
    }
}
