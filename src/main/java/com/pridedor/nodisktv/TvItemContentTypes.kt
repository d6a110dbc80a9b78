/*
 * Adapts a per-item content-type function to index-based lookups over items.
 */
package com.pridedor.nodisktv

class TvItemContentTypes(
    private val contentType: (TvChannelItem) -> Any?,
    private val items: List<TvChannelItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
