package com.raldarel.app.feature.vault.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases the ExoPlayer when the effect is disposed. */
internal class VaultVideoReleaser(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * A released player cannot be reused, so a new one is needed afterwards.
     */
    override fun dispose() { player.release() }
}
