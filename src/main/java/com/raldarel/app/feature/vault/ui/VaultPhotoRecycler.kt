package com.raldarel.app.feature.vault.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Recycles the decoded photo bitmap when the effect is disposed. */
internal class VaultPhotoRecycler(private val bitmap: State<Bitmap?>) : DisposableEffectResult {
    /**
     * Reads the state only at disposal, so the latest bitmap is recycled; null skips.
     */
    override fun dispose() { bitmap.value?.recycle() }
}
