/*
 * Click action that calls the stored callback with its one stored channel.
 */
package com.pridedor.nodisktv

class ChannelsSectionClickAction(
    private val onChannelClick: (TvChannelItem) -> Unit,
    private val channel: TvChannelItem,
) : () -> Unit {
    override fun invoke() {
        onChannelClick(channel)
    }
}
