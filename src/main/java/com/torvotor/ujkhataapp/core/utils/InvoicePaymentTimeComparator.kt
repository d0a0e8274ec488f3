/*
 * Orders invoice payments by their time, so sorting lists earlier payments first.
 */
package com.torvotor.ujkhataapp.core.utils

import com.torvotor.ujkhataapp.data.model.InvoicePayment
import kotlin.comparisons.compareValues

/** Orders payments by time, earliest first. */
class InvoicePaymentTimeComparator : Comparator<InvoicePayment> {
    /**
     * Equal times return zero, so a stable sort keeps their input order.
     */
    override fun compare(a: InvoicePayment, b: InvoicePayment) = compareValues(a.time, b.time)
}
