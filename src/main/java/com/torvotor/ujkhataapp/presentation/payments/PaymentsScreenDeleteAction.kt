/*
 * Callable that marks one payment as pending deletion by storing it in shared state.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.data.model.Payment

internal class PaymentsScreenDeleteAction(
    private val payment: Payment,
    private val deletingPayment: MutableState<Payment?>
) : () -> Unit {
    override fun invoke() {
        // Overwrites any payment already held, so only the latest one is pending.
        deletingPayment.value = payment
    }
}
