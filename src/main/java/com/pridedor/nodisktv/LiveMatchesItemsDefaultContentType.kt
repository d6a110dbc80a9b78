/*
 * Content type used when none is given: null for every item.
 */
package com.pridedor.nodisktv

object LiveMatchesItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? {
        return null
    }
}
