package com.torvotor.ujkhataapp.presentation.calculator

// Maps an item index to the key the caller computes from that index and item.
class IndexedItemKey<T>(
    private val key:   (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
