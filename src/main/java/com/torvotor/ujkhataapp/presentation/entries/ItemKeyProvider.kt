/*
 * Adapts a per-entry key function into an index-based key lookup over items, for use as lazy-list
 * item keys.
 */
package com.torvotor.ujkhataapp.presentation.entries

import com.torvotor.ujkhataapp.data.model.Entry

internal class ItemKeyProvider(
    private val key: (Entry) -> Any,
    private val items: List<Entry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
