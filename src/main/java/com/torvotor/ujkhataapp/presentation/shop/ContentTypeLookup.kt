package com.torvotor.ujkhataapp.presentation.shop

/**
 * Internal lambda for `items` that resolves the content type of the item at each index,
 * mapping the index back to the backing [List] element.
 */
class ContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type may be null; an index outside items throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
