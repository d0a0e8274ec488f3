/*
 * Renders one customer row of a lazy list. It takes the customer at the given index, finds that
 * customer's summary in the current UI state, and hands both to CustomerCard. Open, edit and
 * delete actions go through the NavController and mutable states that the caller owns.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.presentation.CustomersUiState

@Composable
internal fun CustomerItemContent(
    items: List<Customer>,
    navController: NavController,
    state: State<CustomersUiState>,
    editingCustomer: MutableState<Customer?>,
    showAddDialog: MutableState<Boolean>,
    deletingCustomer: MutableState<Customer?>,
    scope: LazyItemScope,
    index: Int,
) {
        // The index must be within items, or this lookup throws.
        val customer = items[index]
        // The summary is null when customerSummaries has no entry for this id, and it is passed on
        // unchanged.
        val summary = state.value.customerSummaries[customer.id]
        // A delete request only records the customer in deletingCustomer and removes nothing.
        // animateItem needs the LazyItemScope receiver, so it is called through with(scope).
        CustomerCard(
            customer = customer,
            summary = summary,
            onOpen = NavigateToEntriesClick(navController, customer),
            onEdit = EditCustomerClick(showAddDialog, editingCustomer, customer),
            onDeleteRequest = { deletingCustomer.value = customer },
            modifier = with(scope) { Modifier.animateItem() },
        )
}
