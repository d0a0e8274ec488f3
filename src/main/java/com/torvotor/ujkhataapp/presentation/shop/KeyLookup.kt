package com.torvotor.ujkhataapp.presentation.shop

/**
 * Internal lambda for `items` that resolves the key of the item at each index,
 * mapping the index back to the backing [List] element.
 */
class KeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the key function must return non-null.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
