/*
 * Draws the lazy-list item at a given index as a channel tile, reading the channel from the list;
 * an index outside the list throws.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ChannelsItemsContent(
    private val items: List<TvChannelItem>,
    private val onChannelClick: (TvChannelItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val channel = this.items[index]
        // Keyed on both values, so recomposition reuses one action until either changes.
        val onClick = remember(this.onChannelClick, channel) {
            ChannelsSectionClickAction(onChannelClick = this.onChannelClick, channel = channel)
        }
        DxssChannelTile(channel = channel, onClick = onClick)
    }
}
