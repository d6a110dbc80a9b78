/*
 * Maps a list index to its channel's key through the given key function.
 */
package com.pridedor.nodisktv

internal class ItemKeyAccessor(
    private val key: Function1<Any?, Any?>,
    private val items: List<TvChannelItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
