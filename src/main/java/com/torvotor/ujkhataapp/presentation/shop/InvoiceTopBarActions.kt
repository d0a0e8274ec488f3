/*
 * Provides the edit and delete icons for the invoice screen's top bar. Edit navigates straight to
 * the bill editor for this invoice, while delete only raises a confirmation flag held by the
 * creator.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.presentation.navigation.Screen

internal class InvoiceTopBarActions(
    private val navController: NavController,
    private val inv: Invoice,
    private val confirmDelete: MutableState<Boolean>,
) {

    /**
     * Needs a RowScope such as a top bar's actions slot; icons appear edit first, then delete.
     */
    @Composable
    fun RowScope.Actions() {
        // Keyed on navController and inv, so the click lambda is rebuilt when either changes and
        // targets the current invoice id.
        IconButton(
            onClick = remember(navController, inv) {
                { navController.navigate(Screen.BillEditor.edit(inv.id)) }
            },
            content = {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = t("Edit", "सुधारें", "Edit karein"),
                )
            }
        )
        // Nothing is deleted here; the keyless remember keeps the first lambda while this call
        // stays in composition.
        IconButton(
            onClick = remember { { confirmDelete.value = true } },
            content = {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = t("Delete", "हटाएं", "Delete karein"),
                )
            }
        )
    }
}
