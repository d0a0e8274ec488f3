/*
 * Turns a per-order content-type function into one keyed by list index.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.ShopOrder

class OrdersItemsContentTypeLookup(
    private val contentType: (ShopOrder) -> Any?,
    private val items: List<ShopOrder>,
) : Function1<Int, Any?> {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
