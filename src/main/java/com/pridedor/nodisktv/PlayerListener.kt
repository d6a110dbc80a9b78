/*
 * Reacts to ExoPlayer events for one source and request profile. Reaching the ready state or
 * starting to play marks playback as started and clears any error. An error logs the HTTP response
 * code and, if nothing has played yet, hands all index, fallback and error holders to
 * switchToNextSource so they advance together.
 */
package com.pridedor.nodisktv

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerListener(
    private val hasPlaybackStarted: MutableState<Boolean>,
    private val playbackErrorMessage: MutableState<String?>,
    private val currentSource: DxssStreamSource,
    private val currentRequestProfile: RequestProfile,
    private val streamSources: List<DxssStreamSource>,
    private val requestProfiles: List<RequestProfile>,
    private val sourceIndex: MutableIntState,
    private val requestProfileIndex: MutableIntState,
    private val useNativeFallback: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            this.hasPlaybackStarted.value = true
            this.playbackErrorMessage.value = null
        }
    }

    /**
     * Same effect as reaching STATE_READY, so either event alone marks playback as started.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            this.hasPlaybackStarted.value = true
            this.playbackErrorMessage.value = null
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val responseCode = findHttpResponseCode(error)
        Log.e(
            "PlayerScreen",
            "Playback error source=${this.currentSource.label}, profile=${this.currentRequestProfile.name}, responseCode=$responseCode",
            error
        )
        // After playback has started, an error neither switches sources nor shows a message; it is
        // only logged.
        if (this.hasPlaybackStarted.value) {
            this.playbackErrorMessage.value = null
            return
        }
        // The message names the source label and adds the HTTP code only when one was found.
        val message = if (responseCode != null)
            "تعذر تشغيل ${this.currentSource.label}. كود السيرفر: $responseCode."
        else
            "تعذر تشغيل ${this.currentSource.label}."
        // The built message is passed on rather than stored here, leaving switchToNextSource to
        // decide what to show.
        switchToNextSource(
            this.streamSources,
            this.requestProfiles,
            this.sourceIndex,
            this.requestProfileIndex,
            this.useNativeFallback,
            this.hasPlaybackStarted,
            this.playbackErrorMessage,
            message
        )
    }
}
