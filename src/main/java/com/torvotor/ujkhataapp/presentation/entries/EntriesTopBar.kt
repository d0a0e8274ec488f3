/*
 * Builds the entries screen's top bar, taking its title and town from the customer and navigating
 * up on back. A reminder button appears only when the customer has a non-blank number. It sums
 * outstanding principal and interest over non-crossed sub-entries and hands the totals to
 * WhatsAppReminder.send. A PDF button appears whenever a customer is present. It passes all
 * sub-entries and payments, crossed ones included, to PdfReceiptGenerator.generateAndShare.
 */
package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.PdfReceiptGenerator
import com.torvotor.ujkhataapp.core.utils.WhatsAppReminder
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.EntriesUiState
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar

@Composable
fun EntriesTopBar(
    navController: NavController,
    state: State<EntriesUiState>
) {
    // The context is captured during composition because both click lambdas run outside it and
    // need it.
    val context = LocalContext.current

    KhataTopBar(
        title         = state.value.customer?.customerName
            ?: t("Entries", "एंट्री", "Entry"),
        subtitle      = state.value.customer?.customerTown?.ifBlank { null },
        showBack      = true,
        onBack        = { navController.navigateUp() },
        actions       = {
            state.value.customer?.let { customer ->
                if (customer.number.isNotBlank()) {
                    // Outstanding amounts across all non-crossed sub-entries for the reminder
                    val allEntries  = state.value.subEntryMap.values.flatten()

                    // Crossed entries are left out, so they add nothing to any reminder amount.
                    val active   = allEntries.filter { !it.cross }
                    // A single timestamp serves every entry, so all balances are computed as of
                    // the same moment.
                    val now      = System.currentTimeMillis()
                    val balances = active.map { entry ->
                        val pays = state.value.paymentsMap[entry.id] ?: emptyList()
                        InterestCalculator.calculateBalance(entry, pays, now)
                    }
                    val outstanding  = balances.sumOf { it.principalOutstanding }
                    val interestDue  = balances.sumOf { it.interestOutstanding }
                    // Example: two active entries with principal outstanding of 6000 and 4000 and
                    // interest of 300 and 200 give outstanding 10000, interestDue 500 and totalDue
                    // 10500.
                    val totalDue     = outstanding + interestDue

                    // The click sends the totals from the composition that created this lambda; it
                    // does not recompute them at click time.
                    IconButton(onClick = {
                        WhatsAppReminder.send(context, customer, totalDue, outstanding, interestDue)
                    }) {
                        Icon(
                            Icons.Default.Save,
                            contentDescription = t("WhatsApp Reminder", "WhatsApp रिमाइंडर", "WhatsApp Reminder"),
                            tint = Color.Unspecified,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
            state.value.customer?.let { customer ->
                IconButton(onClick = {
                    PdfReceiptGenerator.generateAndShare(
                        context,
                        customer,
                        state.value.subEntryMap.values.flatten(),
                        state.value.paymentsMap.values.flatten()
                    )
                }) {
                    Icon(
                        Icons.Default.PictureAsPdf,
                        contentDescription = t("Export PDF", "PDF निर्यात", "PDF Export"),
                        tint = Color.Unspecified,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
    )
}
