/*
 * Click action that passes its stored channel to the stored callback when called.
 */
package com.pridedor.nodisktv

class LiveMatchesSectionClickAction(
    private val onChannelClick: (TvChannelItem) -> Unit,
    private val channel: TvChannelItem,
) : () -> Unit {
    override fun invoke() {
        onChannelClick(channel)
    }
}
