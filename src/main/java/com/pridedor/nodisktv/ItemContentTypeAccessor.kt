/*
 * Maps a list index to its channel's content type through the given function.
 */
package com.pridedor.nodisktv

internal class ItemContentTypeAccessor(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<TvChannelItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
