/*
 * Builds the lazy-list item for the bills tab: it takes the invoice at the given index and draws
 * it as a row whose click opens that bill's detail screen.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/**
 * The index must lie within items, or the lookup throws.
 */
internal fun BillsTabInvoiceItem(
    items: List<Invoice>,
    navController: NavController,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val invoice = items[index]
    val onClick = remember(navController, invoice) {
        // The handler is remembered with navController and invoice as keys, so it is rebuilt only
        // when one of them changes.
        BillsTabInvoiceAction(navController, invoice)
    }
    InvoiceRow(invoice = invoice, onClick = onClick)
}

/** Opens the bill's detail screen. */
internal fun BillsTabInvoiceAction(navController: NavController, invoice: Invoice): () -> Unit =
    { navController.navigate(Screen.InvoiceDetail.route(invoice.id)) }
