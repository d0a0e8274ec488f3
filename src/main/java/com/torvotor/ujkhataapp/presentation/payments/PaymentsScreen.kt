/*
 * Shows the payments of one sub-entry along with the balance worked out from them, and lets the
 * user add or delete payments through the view model. Payments and sub-entries are read from the
 * view model's state flows. Payments are reloaded whenever any of the three ids changes. The
 * balance is recomputed on each recomposition from the matching sub-entry, the current payment
 * list and the current clock. showAddSheet opens AddPaymentSheet, and deletingPayment holds the
 * payment that is waiting for confirmation in ConfirmDialog.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog

/**
 * Repayments of one loan installment. [entryId] is the jewellery entry and [subEntryId] the
 * sub-entry whose payments are shown.
 */
@Composable
fun PaymentsScreen(
    customerId: String,
    entryId: String,
    subEntryId: String,
    viewModel: KhataViewModel,
    controller: NavController
) {
    // This is kept as a State object because the history header item receives it whole.
    val payments = viewModel.paymentsState.collectAsState()
    // The sub-entry itself comes from the installments list this screen was opened from.
    val subState by viewModel.subEntriesState.collectAsState()
    // This is null when the sub-entry is not in the loaded list, and every figure below then falls
    // back.
    val subEntry = subState.subEntries.find { it.id == subEntryId }
    val showAddSheet = remember { mutableStateOf(false) }
    val deletingPayment = remember { mutableStateOf<Payment?>(null) }

    // The effect is keyed on all three ids, so moving to another sub-entry cancels it and loads
    // that sub-entry's payments.
    LaunchedEffect(customerId, entryId, subEntryId) {
        viewModel.loadPayments(customerId, entryId, subEntryId)
    }

    // Every payment goes to interest first, then principal.
    val balance = subEntry?.let { InterestCalculator.calculateBalance(it, payments.value, System.currentTimeMillis()) }
    // Without a sub-entry, principal, interest and remaining are 0, and paid is the plain sum of
    // the payments. For example, payments of 200 and 300 show paid 500 and remaining 0.
    val principal = subEntry?.amount ?: 0.0
    val interest = balance?.totalInterest ?: 0.0
    val totalPaid = balance?.totalPaid ?: payments.value.sumOf { it.amount }
    // remaining also caps the add sheet. With no sub-entry it is 0, so only amounts up to 0.01
    // pass validation there.
    val remaining = balance?.totalOutstanding ?: 0.0

    // The new payment is stamped with the current time, and the sheet is closed right after
    // addPayment is called, without waiting for it to finish.
    if (showAddSheet.value) {
        AddPaymentSheet(
            remaining = remaining,
            onDismiss = { showAddSheet.value = false },
            onSave = { amount, note ->
                viewModel.addPayment(
                    customerId, entryId,
                    Payment(subEntryId = subEntryId, amount = amount, note = note, time = System.currentTimeMillis())
                )
                showAddSheet.value = false
            }
        )
    }

    // Confirming or dismissing clears deletingPayment, which removes the dialog on the next
    // recomposition.
    deletingPayment.value?.let { p ->
        ConfirmDialog(
            title = t("Delete Payment?", "जमा हटाएँ?", "Jama hatayein?"),
            message = t(
                "The payment of ${p.amount.toIndianRupees()} will be removed.",
                "${p.amount.toIndianRupees()} की जमा हट जाएगी।",
                "${p.amount.toIndianRupees()} ki jama hat jayegi."
            ),
            confirmLabel = t("Delete", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = {
                viewModel.deletePayment(customerId, entryId, subEntryId, p.id)
                deletingPayment.value = null
            },
            onDismiss = { deletingPayment.value = null }
        )
    }

    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(t("Record Payment", "जमा लिखें", "Jama likhein")) },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = { showAddSheet.value = true },
                containerColor = Brand500,
                contentColor = Color.White
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            item { PaymentsScreenTopBarItem(subEntry, controller) }
            item {
                // Total owed is passed as principal plus interest, taken from the same values that
                // feed the other summary rows.
                PaymentsScreenSummaryItem(
                    remaining, principal + interest, totalPaid, principal, interest, balance
                )
            }
            // With no payments, the history is replaced by a single empty-state item that is
            // handed showAddSheet.
            if (payments.value.isEmpty()) {
                item { PaymentsScreenEmptyItem(showAddSheet) }
            } else {
                item { PaymentsScreenHistoryHeaderItem(payments) }
                // The list is sorted again on each recomposition. Payment ids are used as keys, so
                // they must be unique within the list, because LazyColumn rejects duplicate keys.
                val sorted = payments.value.sortedWith(PaymentTimeComparator())
                items(
                    count = sorted.size,
                    key = PaymentsItemsKey({ it.id }, sorted),
                    contentType = PaymentsItemsContentType(::PaymentsItemsNullContentType, sorted)
                ) { index ->
                    PaymentItemContent(sorted, deletingPayment)(this, index)
                }
            }
        }
    }
}
