/*
 * Gives a lazy list the content type of the channel at an index.
 */
package com.pridedor.nodisktv

class ChannelsItemsContentTypeAt(
    private val contentType: (TvChannelItem) -> Any?,
    private val items: List<TvChannelItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
