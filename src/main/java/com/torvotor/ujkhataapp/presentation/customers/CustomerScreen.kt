package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.ThemeViewModel
import com.torvotor.ujkhataapp.presentation.auth.AuthViewModel
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog
import com.torvotor.ujkhataapp.presentation.common.ModeSwitcher

/**
 * Girvi home: the customer list with portfolio totals and search. Add and edit go through
 * [CustomerFormSheet]; delete asks first. A tap on a customer opens their entries.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CustomerScreen(
    viewModel: KhataViewModel,
    authViewModel: AuthViewModel,
    themeViewModel: ThemeViewModel,
    navController: NavController,
) {
    val stateHolder = viewModel.customersState.collectAsState()
    val state by stateHolder
    val editingCustomer = remember { mutableStateOf<Customer?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    val deletingCustomer = remember { mutableStateOf<Customer?>(null) }

    if (showAddDialog.value) {
        CustomerFormSheet(
            customer = editingCustomer.value,
            onDismiss = { showAddDialog.value = false; editingCustomer.value = null },
            onSave = { customer ->
                viewModel.upsertCustomer(customer)
                showAddDialog.value = false; editingCustomer.value = null
            },
        )
    }

    deletingCustomer.value?.let { c ->
        ConfirmDialog(
            title = t("Delete Customer?", "ग्राहक हटाएँ?", "Grahak hatayein?"),
            message = t(
                "This will delete \"${c.customerName}\" and all their jewellery entries.",
                "\"${c.customerName}\" और उनकी सारी एंट्री हट जाएँगी।",
                "\"${c.customerName}\" aur unki saari entry hat jayengi.",
            ),
            confirmLabel = t("Delete", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = { viewModel.deleteCustomer(c.id); deletingCustomer.value = null },
            onDismiss = { deletingCustomer.value = null },
        )
    }

    Scaffold(
        topBar = { CustomerTopBarItem(stateHolder, navController, authViewModel, themeViewModel) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { editingCustomer.value = null; showAddDialog.value = true },
                containerColor = Brand500,
                contentColor = Color.White,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text(t("Add Customer", "ग्राहक जोड़ें", "Grahak jodein")) },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pv ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pv).consumeWindowInsets(pv),
            contentPadding = PaddingValues(bottom = 100.dp),
        ) {
            item { ModeSwitcher() }
            item { PortfolioItem(stateHolder, this) }
            stickyHeader { SearchHeaderItem(viewModel, stateHolder, this, 0) }

            when {
                state.isLoading -> item {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Brand500)
                    }
                }
                state.filtered.isEmpty() -> item { EmptyStateItem(stateHolder, showAddDialog, this) }
                else -> {
                    item { SectionHeaderItem(stateHolder, this) }
                    val filtered = state.filtered
                    items(
                        count = filtered.size,
                        key = ItemKeyLookup({ (it as Customer).id }, filtered),
                        contentType = ItemContentTypeLookup(NullContentType, filtered),
                    ) { index ->
                        CustomerItemContent(
                            filtered, navController, stateHolder,
                            editingCustomer, showAddDialog, deletingCustomer, this, index,
                        )
                    }
                }
            }
        }
    }
}
