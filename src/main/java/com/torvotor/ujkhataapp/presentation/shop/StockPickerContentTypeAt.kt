/*
 * Turns a per-item content-type function into an index lookup over items; an index outside the
 * list throws.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.StockItem

class StockPickerContentTypeAt(
    private val contentType: (StockItem) -> Any?,
    private val items: List<StockItem>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
