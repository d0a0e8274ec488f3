/*
 * Adapts a per-payment content-type function into an index-based one over the given list.
 */
package com.torvotor.ujkhataapp.presentation.payments

import com.torvotor.ujkhataapp.data.model.Payment

class PaymentsItemsContentType(
    private val contentType: (Payment) -> Any?,
    private val items: List<Payment>
) : (Int) -> Any? {
    /**
     * An index outside the list throws, as List.get does.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
