/*
 * Turns a per-item key function into an index lookup over items; an index outside the list throws.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.StockItem

class StockPickerKeyAt(
    private val key: (StockItem) -> Any,
    private val items: List<StockItem>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}
