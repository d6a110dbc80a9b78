/*
 * A key function that returns null for every channel item.
 */
package com.pridedor.nodisktv

object TvItemNoKey : (TvChannelItem) -> Any? {
    override fun invoke(item: TvChannelItem): Any? = null
}
