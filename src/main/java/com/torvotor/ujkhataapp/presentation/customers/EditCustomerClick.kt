package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torvotor.ujkhataapp.data.model.Customer

@Composable
internal fun EditCustomerClick(showAddDialog: MutableState<Boolean>, editingCustomer: MutableState<Customer?>, customer: Customer): () -> Unit {
    // Keyed on id only, so a changed Customer with the same id keeps the lambda and the Customer
    // it first captured.
    return remember(showAddDialog, editingCustomer, customer.id) {
        {
            // editingCustomer is set before the dialog flag, so the dialog sees this customer once
            // it opens.
            editingCustomer.value = customer
            showAddDialog.value   = true
            Unit
        }
    }
}
