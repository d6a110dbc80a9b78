/*
 * Draws the live matches section as one lazy-list item, handing it the display channels and the
 * click callback.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PhoneLiveMatchesItem(
    private val displayChannels: List<TvChannelItem>,
    private val onChannelClick: (TvChannelItem) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The section receives every display channel, not the search results.
        DxssLiveMatchesSection(channels = displayChannels, onChannelClick = onChannelClick)
    }
}
