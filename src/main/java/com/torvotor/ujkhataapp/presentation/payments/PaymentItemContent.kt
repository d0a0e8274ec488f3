/*
 * Renders one lazy-list row: takes the payment at the given index, builds a delete action bound to
 * the shared deletingPayment state, and hands both to PaymentCard.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.data.model.Payment

class PaymentItemContent(
    private val items: List<Payment>,
    private val deletingPayment: MutableState<Payment?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items, so the list's row count must match this same list.
        val payment = items[index]
        
        // Marks this payment as the one pending deletion
        val onDelete = PaymentsScreenDeleteAction(payment, deletingPayment)
        
        PaymentCard(
            payment = payment,
            onDelete = onDelete
        )
    }
}
