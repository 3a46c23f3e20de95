package com.raldarel.app.feature.tools.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Dispose result of the preview's DisposableEffect: releases [player] when the effect leaves
 * composition.
 */
class PreviewDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition; the player must not be used afterwards.
        player.release()
    }
}
