/*
 * Click action that marks one customer due as the one being received.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.core.utils.CustomerDue

internal class ReceiveDueAction(
    private val due: CustomerDue,
    private val receiving: MutableState<CustomerDue?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any due already held in the shared state.
        receiving.value = due
    }
}
