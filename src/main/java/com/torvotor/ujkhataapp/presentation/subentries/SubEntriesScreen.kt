/*
 * Shows the loans kept under one entry of one customer, in an "active" section and a crossed
 * (paid) section, and sends add, edit, delete and paid/unpaid actions to KhataViewModel through
 * dialogs. SubEntriesScreen starts the load, collects subEntriesState, and keeps four remembered
 * pieces of dialog state. The list row content receives that state, so tapping a row sets a value
 * and the matching dialog appears at the top of this composable. SubEntrySummaryCard and
 * SubEntryCard take their figures from InterestCalculator.calculateBalance at the current clock
 * time, so the numbers change as time passes whenever they recompose.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.CompoundingOption
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.SubEntriesUiState
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog

/**
 * The dialogs are declared before the Scaffold, so each one shows only while its own state value
 * is set; all of them close by resetting that value.
 */
@Composable
fun SubEntriesScreen(
    customerId: String,
    entryId: String,
    viewModel: KhataViewModel,
    navController: NavController
) {
    // The State holder is kept so the list fragments can read it.
    val uiStateDelegate = viewModel.subEntriesState.collectAsState()
    // The delegated value is read inside the LazyColumn content, so any new SubEntriesUiState
    // rebuilds the sections; uiStateDelegate itself is what gets passed on to the items.
    val uiState by uiStateDelegate
    // Together with editingSubEntry this picks the form mode: when this is true, a null
    // editingSubEntry means a new loan and a non-null one means an edit of that loan.
    val showAddDialog = remember { mutableStateOf(false) }
    val editingSubEntry = remember { mutableStateOf<SubEntry?>(null) }
    // A non-null value opens the delete confirmation for that sub entry; null hides it.
    val deletingSubEntry = remember { mutableStateOf<SubEntry?>(null) }
    // A non-null value opens the paid/unpaid confirmation, and its current cross flag decides
    // which direction is offered.
    val crossToggling = remember { mutableStateOf<SubEntry?>(null) }

    // Keyed on both ids, so the load runs on first composition and again only when the customer or
    // entry changes, not on each recomposition.
    LaunchedEffect(customerId, entryId) {
        viewModel.loadSubEntries(customerId, entryId)
    }

    // Dismiss and save both clear editingSubEntry as well as the flag, so the next open from the
    // button starts with an empty form.
    if (showAddDialog.value) {
        SubEntryFormSheet(
            entry = editingSubEntry.value,
            onDismiss = { showAddDialog.value = false; editingSubEntry.value = null },
            onSave = { subEntry, rate ->
                viewModel.upsertSubEntry(customerId, entryId, subEntry, rate)
                showAddDialog.value = false
                editingSubEntry.value = null
            }
        )
    }

    // The sub entry captured here is what gets deleted, by id; the state is cleared after the call
    // so the dialog closes.
    deletingSubEntry.value?.let { subEntry ->
        ConfirmDialog(
            title = t("Delete Loan Entry?", "कर्ज़ हटाएँ?", "Karz hatayein?"),
            message = t(
                "Principal of ${subEntry.amount.toIndianRupees()} will be permanently removed.",
                "${subEntry.amount.toIndianRupees()} का मूलधन हमेशा के लिए हट जाएगा।",
                "${subEntry.amount.toIndianRupees()} ka mooldhan hamesha ke liye hat jayega."
            ),
            confirmLabel = t("Delete", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = {
                viewModel.deleteSubEntry(customerId, entryId, subEntry.id)
                deletingSubEntry.value = null
            },
            onDismiss = { deletingSubEntry.value = null }
        )
    }

    // When cross is false the dialog offers "mark as paid", and when it is true it offers "mark as
    // unpaid". The whole sub entry, not just its id, goes to crossToggleSubEntry.
    crossToggling.value?.let { subEntry ->
        ConfirmDialog(
            title = if (!subEntry.cross) t("Mark as Paid?", "चुकता करें?", "Chukta karein?") else t("Mark as Unpaid?", "फिर से बकाया करें?", "Phir se baaki karein?"),
            message = if (!subEntry.cross) t("This will mark ${subEntry.amount.toIndianRupees()} as fully repaid.", "${subEntry.amount.toIndianRupees()} पूरा चुकता माना जाएगा।", "${subEntry.amount.toIndianRupees()} poora chukta mana jayega.") 
                     else t("This will move this entry back to unpaid.", "यह कर्ज़ फिर से बकाया में आ जाएगा।", "Yeh karz phir se baaki mein aa jayega."),
            confirmLabel = t("Confirm", "हाँ", "Haan"),
            onConfirm = {
                viewModel.crossToggleSubEntry(customerId, entryId, subEntry)
                crossToggling.value = null
            },
            onDismiss = { crossToggling.value = null }
        )
    }

    // The list gets 100dp of bottom padding so the floating add button does not cover the last
    // card.
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { AddEntryLabel() },
                icon = { AddEntryIcon() },
                onClick = { editingSubEntry.value = null; showAddDialog.value = true },
                containerColor = Brand500,
                contentColor = Color.White
            )
        },
        containerColor = androidx.compose.material3.MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            // The top bar is always the first item, including while loading.
            item {
                with(SubEntriesTopBarItem(navController, uiStateDelegate)) { invoke() }
            }

            // The summary is left out while loading, so totals are not drawn from an empty or
            // partial list.
            if (!uiState.isLoading) {
                item {
                    with(SubEntrySummaryItem(uiStateDelegate)) { invoke() }
                }
            }

            // Filtering on cross and on !cross puts each sub entry in exactly one of the two
            // lists. Both lists are rebuilt every time this content runs.
            val activeEntries = uiState.subEntries.filter { !it.cross }
            val closedEntries = uiState.subEntries.filter { it.cross }

            // Each section's header and rows appear only if the section has entries. Row keys are
            // built from sub entry ids, and since an entry sits in only one section, no key
            // repeats across the column unless the state holds two entries with the same id.
            if (activeEntries.isNotEmpty()) {
                item { with(ActiveLoansHeaderItem(activeEntries)) { invoke() } }
                items(
                    count = activeEntries.size,
                    key = SubEntriesItemKey({ (it as SubEntry).id }, activeEntries),
                    contentType = SubEntriesItemContentType(NullContentType, activeEntries)
                ) { i ->
                    SubEntriesItemContent(activeEntries, navController, customerId, entryId, uiStateDelegate, editingSubEntry, showAddDialog, deletingSubEntry, crossToggling)(this, i)
                }
            }

            if (closedEntries.isNotEmpty()) {
                item { ClosedSectionHeader() }
                items(
                    count = closedEntries.size,
                    key = SubEntriesItemKey({ (it as SubEntry).id }, closedEntries),
                    contentType = SubEntriesItemContentType(NullContentType, closedEntries)
                ) { i ->
                    SubEntriesItemContent(closedEntries, navController, customerId, entryId, uiStateDelegate, editingSubEntry, showAddDialog, deletingSubEntry, crossToggling)(this, i)
                }
            }

            // The empty state shows only once loading has finished and there are no sub entries at
            // all, active or closed.
            if (uiState.subEntries.isEmpty() && !uiState.isLoading) {
                item { with(AddLoanEmptyStateItem(showAddDialog)) { invoke() } }
            }
        }
    }
}


/**
 * Active loans give the "out" totals (principal and interest still owed). Closed loans give their
 * full amount and total interest, and the part already paid on active loans is added to these "in"
 * totals. For example, an active 10,000 loan with 2,000 principal and 500 interest paid, plus a
 * closed 5,000 loan with 600 total interest, gives 7,000 principal in and 1,100 interest in.
 */
@Composable
fun SubEntrySummaryCard(subEntries: List<SubEntry>, paymentsMap: Map<String, List<Payment>> = emptyMap()) {
    // One timestamp is used for every entry, so all balances are measured at the same moment.
    val now = System.currentTimeMillis()
    val activeEntries = subEntries.filter { !it.cross }
    val closedEntries = subEntries.filter { it.cross }
    
    var totalActivePrincipal = 0.0
    var totalActiveInterestDue = 0.0
    var totalActivePrincipalPaid = 0.0
    var totalActiveInterestPaid = 0.0
    for (se in activeEntries) {
        // A loan with no key in paymentsMap counts as unpaid. With the default empty map, every
        // balance is worked out without any payments.
        val payments = paymentsMap[se.id] ?: emptyList()
        val b = InterestCalculator.calculateBalance(se, payments, now)
        totalActivePrincipal += b.principalOutstanding
        totalActiveInterestDue += b.interestOutstanding
        totalActivePrincipalPaid += b.principalPaid
        totalActiveInterestPaid += b.interestPaid
    }

    // Closed loans count their original amount, not the principal fields of the balance.
    val totalClosedAmount = closedEntries.fold(0.0) { acc, se -> acc + se.amount }
    val totalClosedInterest = closedEntries.fold(0.0) { acc, se -> 
        val p = paymentsMap[se.id] ?: emptyList()
        acc + InterestCalculator.calculateBalance(se, p, now).totalInterest
    }
    
    // Received totals: closed entries plus what has already been paid on active ones
    val totalClosedPrincipal = totalClosedAmount + totalActivePrincipalPaid
    val totalClosedInterestFinal = totalClosedInterest + totalActiveInterestPaid



    // Flat card: elevation is zero and a one-pixel-wide outline marks the edge.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.material3.MaterialTheme.colorScheme.outlineVariant)
    ) {
        SubEntrySummaryContent(
            totalOutPrincipal = totalActivePrincipal, 
            totalOutInterest = totalActiveInterestDue, 
            totalInPrincipal = totalClosedPrincipal, 
            totalInInterest = totalClosedInterestFinal
        )
    }
}


/**
 * Works out one loan's figures at the current time and passes them to SubEntryCardContent, along
 * with the four action callbacks unchanged.
 */
@Composable
fun SubEntryCard(
    subEntry: SubEntry,
    payments: List<Payment> = emptyList(),
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCrossToggle: () -> Unit,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val now = System.currentTimeMillis()
    val b = InterestCalculator.calculateBalance(subEntry, payments, now)
    // Holds the interest accrued so far, not an outstanding amount.
    val balance = b.totalInterest
    // Principal plus all accrued interest; for example 10,000 with 1,200 interest gives 11,200,
    // whatever has been repaid.
    val totalDue = subEntry.amount + b.totalInterest
    val totalPaid = b.totalPaid
    val outstanding = b.totalOutstanding
    val compoundingLabel = CompoundingOption.labelFor(subEntry.compoundingMonths)
    // Crossed loans never show the payments part, even when payments exist.
    val hasPayments = totalPaid > 0 && !subEntry.cross
    val durationStr = InterestCalculator.durationText(subEntry.time, now)

    // Crossed loans are struck through, drawn at 60% alpha and placed on surfaceVariant, which
    // sets them apart from active ones.
    val titleDeco = if (subEntry.cross) TextDecoration.LineThrough else TextDecoration.None
    val contentAlpha = if (subEntry.cross) 0.6f else 1f

    Card(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (subEntry.cross) androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant else androidx.compose.material3.MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.material3.MaterialTheme.colorScheme.outlineVariant)
    ) {
        SubEntryCardContent(
            cross = subEntry.cross,
            subEntry = subEntry,
            hasPayments = hasPayments,
            outstanding = outstanding,
            totalDue = totalDue,
            titleDeco = titleDeco,
            totalPaid = totalPaid,
            b = b,
            contentAlpha = contentAlpha,
            durationStr = durationStr,
            compoundingLabel = compoundingLabel,
            balance = balance,
            onAction = onAction,
            onEdit = onEdit,
            onCrossToggle = onCrossToggle,
            onDelete = onDelete
        )
    }
}

/** Reads the screen's state out of its State holder. */
internal fun subEntriesScreenState(state: State<SubEntriesUiState>): SubEntriesUiState = state.value
