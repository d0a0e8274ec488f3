/*
 * Turns a per-item key function into a lookup by index into a list.
 */
package com.torvotor.ujkhataapp.presentation.shop

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
