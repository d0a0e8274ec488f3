/*
 * Maps a lazy-list index to the key of the invoice at that index.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.Invoice

class HomeTabItemKeyLookup(
    private val key: (Invoice) -> Any,
    private val items: List<Invoice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
