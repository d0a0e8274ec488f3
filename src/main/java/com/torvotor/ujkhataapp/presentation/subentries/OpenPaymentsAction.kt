/*
 * A callable that opens the payments screen for one sub-entry. It builds the route from the
 * customer id, the entry id and that sub-entry's id, all fixed when the action is created.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.navigation.NavController
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.navigation.Screen

internal class OpenPaymentsAction(private val navController: NavController, private val customerId: String, private val entryId: String, private val sub: SubEntry) : () -> Unit {
    override fun invoke() {
        // Each call navigates again, so repeated taps can add repeated destinations to the back
        // stack.
        navController.navigate(
            Screen.Payments.route(
                customerId = customerId,
                entryId = entryId,
                subEntryId = sub.id
            )
        )
    }
}
