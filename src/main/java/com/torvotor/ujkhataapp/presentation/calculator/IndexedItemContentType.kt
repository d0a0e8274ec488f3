package com.torvotor.ujkhataapp.presentation.calculator

// Content type for each indexed item; every item shares the null type.
class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index; its value is discarded.
        items[index]
        return null
    }
}
