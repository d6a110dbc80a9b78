/*
 * Adapts a per-item key function to index-based lookups over items.
 */
package com.pridedor.nodisktv

class TvItemKeys(
    private val key: (TvChannelItem) -> Any?,
    private val items: List<TvChannelItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
