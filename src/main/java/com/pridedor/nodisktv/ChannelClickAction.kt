/*
 * Wraps a channel click callback as a no-argument action for one channel.
 */
package com.pridedor.nodisktv

internal class ChannelClickAction(
    private val onChannelClick: (TvChannelItem) -> Unit,
    private val channel: TvChannelItem
) : () -> Unit {

    override fun invoke() {
        onChannelClick(channel)
    }
}
