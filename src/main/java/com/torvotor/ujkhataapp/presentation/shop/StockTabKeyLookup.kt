/*
 * Turns a per-item key function into an index-based lookup over a fixed list; indexes outside
 * items throw.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.StockItem

internal class StockTabKeyLookup(
    private val key: (StockItem) -> Any,
    private val items: List<StockItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
