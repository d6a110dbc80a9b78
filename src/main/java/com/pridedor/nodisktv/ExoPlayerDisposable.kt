/*
 * Releases an ExoPlayer when a Compose disposable effect ends, detaching the given listener first
 * so it gets no callbacks from the released player.
 */
package com.pridedor.nodisktv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        this.exoPlayer.removeListener(this.listener)
        this.exoPlayer.release()
    }
}
