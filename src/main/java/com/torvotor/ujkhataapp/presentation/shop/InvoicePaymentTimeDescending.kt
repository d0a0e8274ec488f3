/*
 * Sorts invoice payments newest first by passing the two times to compareValues in reverse order.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.InvoicePayment

import java.util.Comparator

/** Newest payment first. */
class InvoicePaymentTimeDescending : Comparator<InvoicePayment> {
    override fun compare(a: InvoicePayment, b: InvoicePayment) =
        compareValues(b.time, a.time)
}
