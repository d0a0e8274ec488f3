/*
 * Turns a per-item key function into the index-based form that a lazy list asks for.
 */
package com.torvotor.ujkhataapp.presentation.customers

/** Per-index key lookup for [androidx.compose.foundation.lazy.LazyListScope.items]. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function receives the item itself, not its index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
