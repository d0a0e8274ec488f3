/*
 * Gives a customer row a click handler that opens that customer's entries screen, with the route
 * built from the customer's id.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.presentation.navigation.Screen

@Composable
internal fun NavigateToEntriesClick(navController: NavController, customer: Customer): () -> Unit {
    // Keyed on the id alone, because the lambda reads nothing else from the customer.
    return remember(navController, customer.id) {
        {
            navController.navigate(Screen.Entries.route(customer.id))
        }
    }
}
