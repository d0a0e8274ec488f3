/*
 * Turns a per-item contentType function into the index-based form that a lazy list asks for.
 */
package com.torvotor.ujkhataapp.presentation.customers

/** Per-index contentType lookup for [androidx.compose.foundation.lazy.LazyListScope.items]. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
