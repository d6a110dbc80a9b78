package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LiveMatchesItemsContent(
    private val items: List<DxssLiveMatch>,
    private val channels: List<TvChannelItem>,
    private val onChannelClick: (TvChannelItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val match = items[index]
        // Without a channel matching the event, the first channel is opened; with no channel at
        // all, the match has nothing to open and is not drawn.
        val channel = findBestChannelForMatch(channels = this.channels, match = match) ?: channels.firstOrNull() ?: return
        // Keyed on the resolved channel, so the action is rebuilt only when the chosen channel
        // changes.
        val onClick = remember(this.onChannelClick, channel) {
            LiveMatchesSectionClickAction(onChannelClick = this.onChannelClick, channel = channel)
        }
        DxssLiveMatchCard(match = match, onClick = onClick)
    }
}
