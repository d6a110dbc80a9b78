/*
 * Gives a lazy list the key of the channel at an index.
 */
package com.pridedor.nodisktv

class ChannelsItemsKeyAt(
    private val key: (TvChannelItem) -> Any?,
    private val items: List<TvChannelItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
