/*
 * Gives a lazy list the key of the live match at an index.
 */
package com.pridedor.nodisktv

class LiveMatchesItemsKeyAt(
    private val key: (DxssLiveMatch) -> Any?,
    private val items: List<DxssLiveMatch>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
