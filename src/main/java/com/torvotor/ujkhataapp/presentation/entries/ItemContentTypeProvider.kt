/*
 * Adapts a per-entry content-type function into the index-based form that lazy lists take, looking
 * up each index in items.
 */
package com.torvotor.ujkhataapp.presentation.entries

import com.torvotor.ujkhataapp.data.model.Entry

internal class ItemContentTypeProvider(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
