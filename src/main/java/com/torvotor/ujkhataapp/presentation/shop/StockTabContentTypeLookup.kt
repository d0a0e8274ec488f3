/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list; indexes
 * outside items throw.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.StockItem

internal class StockTabContentTypeLookup(
    private val contentType: (StockItem) -> Any?,
    private val items: List<StockItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
