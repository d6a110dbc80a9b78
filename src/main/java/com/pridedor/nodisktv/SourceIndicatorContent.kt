/*
 * Feeds DxssSourceIndicator the current source label, a one-based position and the source count,
 * plus a click handler for moving to the next source by hand. The handler calls manualNextSource
 * with the shared index, fallback and error holders, then keeps the overlay visible and hides
 * system UI.
 */
package com.pridedor.nodisktv

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SourceIndicatorContent(
    private val currentSource: DxssStreamSource,
    private val streamSources: List<DxssStreamSource>,
    private val sourceIndex: MutableIntState,
    private val requestProfileIndex: MutableIntState,
    private val useNativeFallback: MutableState<Boolean>,
    private val activity: Activity?,
    private val playbackErrorMessage: MutableState<String?>,
    private val hasPlaybackStarted: MutableState<Boolean>,
    private val showOverlayButtons: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // sourceIndex is zero-based, so with three sources the first one shows as 1 of 3.
        DxssSourceIndicator(
            this.currentSource.label,
            this.sourceIndex.intValue + 1,
            this.streamSources.size,
            remember(this.streamSources, this.sourceIndex, this.requestProfileIndex, this.useNativeFallback, this.activity) {
                {
                    manualNextSource(this.streamSources, this.playbackErrorMessage, this.sourceIndex, this.requestProfileIndex, this.useNativeFallback, this.hasPlaybackStarted)
                    this.showOverlayButtons.value = true
                    hideSystemUi(this.activity)
                }
            }
        )
    }
}
