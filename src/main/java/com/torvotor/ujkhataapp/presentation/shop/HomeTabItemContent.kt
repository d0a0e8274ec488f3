/*
 * Renders one invoice row of the home tab's lazy list, taking the invoice at index from items.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.presentation.navigation.Screen

@Composable
fun LazyItemScope.HomeTabItemContent(
    items: List<Invoice>,
    navController: NavController,
    index: Int,
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val inv = items[index]
    // Keyed on navController and inv, the lambda that opens the invoice's detail route is rebuilt
    // only when either of them changes. This gives InvoiceRow the same callback across
    // recompositions.
    val onOpen = remember(navController, inv) {
        { navController.navigate(Screen.InvoiceDetail.route(inv.id)) }
    }
    InvoiceRow(inv, onOpen)
}
