package com.torvotor.ujkhataapp.presentation.shop

/** `(index) -> key(items[index])`. */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; keys should be distinct.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
