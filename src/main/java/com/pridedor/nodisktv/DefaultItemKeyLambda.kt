package com.pridedor.nodisktv

// Default selector for lazy list items: yields no value.
internal object DefaultItemKeyLambda : Function1<Any?, Void?> {

    /**
     * Declared as Void? so null is the only value it can return.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
