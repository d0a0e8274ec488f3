/*
 * Turns a per-order key function into one keyed by list index.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.ShopOrder

class OrdersItemsKeyLookup(
    private val key: (ShopOrder) -> Any,
    private val items: List<ShopOrder>,
) : Function1<Int, Any> {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
