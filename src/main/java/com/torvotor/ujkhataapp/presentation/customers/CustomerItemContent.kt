package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.data.model.Customer

/**
 * Renders the customer at one lazy-list index. Edit and delete only write shared state, so whoever
 * reads that state shows the dialogs.
 */
private class CustomerItemContent(
    private val items: List<Customer>,
    private val navController: NavController,
    private val state: State<CustomerScreenState>,
    private val editingCustomer: MutableState<Customer?>,
    private val showAddDialog: MutableState<Boolean>,
    private val deletingCustomer: MutableState<Customer?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val customer = items[index]
        // Null when the summaries map has no entry for this id; CustomerCard receives it
        // unchanged.
        val summary = state.value.customerSummaries[customer.id]
        // Modifier.animateItem requires the LazyItemScope receiver, hence with(scope).
        CustomerCard(
            customer = customer,
            summary = summary,
            onOpen = { navController.navigate("detail/${customer.id}") },
            onEdit = {
                editingCustomer.value = customer
                showAddDialog.value = true
            },
            onDeleteRequest = { deletingCustomer.value = customer },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
