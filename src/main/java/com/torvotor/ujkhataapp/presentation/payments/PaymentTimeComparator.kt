/*
 * Compares payments by time alone; equal times give zero, so a stable sort keeps their existing
 * relative order.
 */
package com.torvotor.ujkhataapp.presentation.payments

import com.torvotor.ujkhataapp.data.model.Payment

class PaymentTimeComparator : Comparator<Payment> {
    override fun compare(first: Payment, second: Payment): Int {
        return compareValues(second.time, first.time)  // descending → newest first
    }
}
