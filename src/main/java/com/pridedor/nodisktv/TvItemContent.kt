/*
 * Draws the channel row for one lazy-list index, marking it focused when its streamId matches the
 * shared focusedChannel state; focus and click both write that state, and a click does so before
 * onChannelClick runs.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TvItemContent(
    private val items: List<TvChannelItem>,
    private val focusedChannel: MutableState<TvChannelItem?>,
    private val onChannelClick: (TvChannelItem) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items' bounds throws.
        val item = items[index]

        TvDropdownChannelRow(
            item = item,
            isFocused = focusedChannel.value?.streamId == item.streamId,
            onFocus = { focusedChannel.value = item },
            onClick = {
                focusedChannel.value = item
                onChannelClick(item)
            }
        )
    }
}
