/*
 * Gives a lazy list the content type of the live match at an index.
 */
package com.pridedor.nodisktv

class LiveMatchesItemsContentTypeAt(
    private val contentType: (DxssLiveMatch) -> Any?,
    private val items: List<DxssLiveMatch>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
