/*
 * Renders the lazy list row at a given index as a wide channel card whose click reports that row's
 * channel.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChannelItemContent(
    private val items: List<TvChannelItem>,
    private val onChannelClick: (TvChannelItem) -> Unit
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Keyed on both callback and channel, so the action is rebuilt only when either one
        // changes.
        val onChannelClickAction = remember(onChannelClick, channel) {
            ChannelClickAction(onChannelClick, channel)
        }
        DxssWideChannelCard(
            item = channel,
            onClick = onChannelClickAction
        )
    }
}
