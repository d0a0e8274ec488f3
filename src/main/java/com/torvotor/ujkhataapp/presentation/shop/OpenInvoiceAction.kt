/*
 * Click action that opens the invoice detail screen for one due bill.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.DueBill
import com.torvotor.ujkhataapp.presentation.navigation.Screen

internal class OpenInvoiceAction(
    private val navController: NavController,
    private val bill: DueBill,
) : () -> Unit {
    override fun invoke() {
        // Each call navigates to a route built from the invoice id.
        navController.navigate(Screen.InvoiceDetail.route(bill.invoice.id))
    }
}
