/*
 * Adapts a per-payment key function into an index-based key lookup over the given list.
 */
package com.torvotor.ujkhataapp.presentation.payments

import com.torvotor.ujkhataapp.data.model.Payment

class PaymentsItemsKey(
    private val key: (Payment) -> Any,
    private val items: List<Payment>
) : (Int) -> Any {
    /**
     * The key is computed at call time from the payment at that index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
