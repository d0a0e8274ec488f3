package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torvotor.ujkhataapp.data.model.Customer

@Composable
internal fun EditCustomerClick(showAddDialog: MutableState<Boolean>, editingCustomer: MutableState<Customer?>, customer: Customer): () -> Unit {
    // Keyed on the whole Customer, so an edited customer with the same id gets a new lambda that
    // holds its current values.
    return remember(showAddDialog, editingCustomer, customer) {
        {
            // editingCustomer is set before the dialog flag, so the dialog sees this customer once
            // it opens.
            editingCustomer.value = customer
            showAddDialog.value   = true
        }
    }
}
