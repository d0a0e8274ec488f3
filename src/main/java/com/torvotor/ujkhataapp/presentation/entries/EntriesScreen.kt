/*
 * Builds one customer's entries screen. It loads that customer's entries through the view model,
 * then shows a top bar, a pinned search bar, a summary card and a list of entry cards inside a
 * Scaffold with an add button. Which dialog is open depends on remembered nullable state holders:
 * the add/edit form, delete confirmation, receipt and photo viewer each appear while their holder
 * is set, and closing one clears it. EntryCard and EntryPageSummaryCard work out balances by
 * running InterestCalculator over sub-entries and their payments at the current time.
 */
package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.common.ConfirmDialog

/**
 * The OptIn covers stickyHeader, which pins the search bar. Raw State objects are kept next to
 * their delegated variables so that list item content can open dialogs by writing to the same
 * holders this screen reads.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EntriesScreen(customerId: String, viewModel: KhataViewModel, navController: NavController) {
    // The State holders are kept so the list fragments can read and write them.
    val stateHolder = viewModel.entriesState.collectAsState()
    // Reading through the delegate recomposes the screen on each emission of entriesState.
    val state by stateHolder
    val showAddDialogState = remember { mutableStateOf(false) }
    // The form reads editingEntry to choose its mode: null means a new entry, non-null means
    // editing that entry.
    var showAddDialog by showAddDialogState
    val editingEntryState = remember { mutableStateOf<Entry?>(null) }
    var editingEntry by editingEntryState
    val deletingEntryState = remember { mutableStateOf<Entry?>(null) }
    var deletingEntry by deletingEntryState
    val receiptEntryState = remember { mutableStateOf<Entry?>(null) }
    var receiptEntry by receiptEntryState
    val viewingPhotoState = remember { mutableStateOf<Entry?>(null) }
    var viewingPhoto by viewingPhotoState

    // The viewer shows while viewingPhoto is set; onClose clears it, which removes the viewer on
    // the next recomposition.
    viewingPhoto?.let { entry ->
        PhotoViewer(
            photoId = entry.photoId,
            title = entry.jewellery,
            onClose = { viewingPhoto = null }
        )
    }

    // Keyed on customerId, so entries load once per customer and load again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(customerId) { viewModel.loadEntries(customerId) }

    val onAddNew: () -> Unit = {
        // Free tier: adding is allowed only while the girvi limit isn't reached.
        if (com.torvotor.ujkhataapp.core.utils.FreeUsage.canAdd(com.torvotor.ujkhataapp.core.utils.FreeUsage.Kind.GIRVI)) {
            // Clearing editingEntry makes the form open blank and makes onSave count the save as a
            // new entry.
            editingEntry = null
            showAddDialog = true
        } else {
            android.widget.Toast.makeText(
                navController.context,
                com.torvotor.ujkhataapp.core.utils.FreeUsage.limitMessage(com.torvotor.ujkhataapp.core.utils.FreeUsage.Kind.GIRVI),
                android.widget.Toast.LENGTH_LONG
            ).show()
            // When the limit is reached, the toast is shown first and then the app navigates to
            // the Storage route instead of opening the form.
            navController.navigate(com.torvotor.ujkhataapp.presentation.navigation.Screen.Storage.route)
        }
    }

    if (showAddDialog) {
        EntryFormSheet(
            entry = editingEntry,
            onDismiss = { showAddDialog = false; editingEntry = null },
            onSave = { entry ->
                // Only a NEW entry consumes one entitlement; editing doesn't.
                if (editingEntry == null) {
                    // editingEntry is checked before it is reset below. Resetting it first would
                    // charge every save, edits included, against the limit.
                    com.torvotor.ujkhataapp.core.utils.FreeUsage.markUsed(com.torvotor.ujkhataapp.core.utils.FreeUsage.Kind.GIRVI)
                }
                viewModel.upsertEntry(customerId, entry)
                showAddDialog = false; editingEntry = null
            }
        )
    }

    // The receipt shows only when an entry is selected and the customer has loaded. Until then
    // receiptEntry stays set and nothing is drawn.
    receiptEntry?.let { e ->
        state.customer?.let { c ->
            val mine: List<SubEntry> = state.subEntryMap[e.id] ?: emptyList()
            ReceiptSheet(
                customer = c,
                entry = e,
                subEntries = mine,
                paymentsMap = state.paymentsMap,
                onDismiss = { receiptEntry = null }
            )
        }
    }

    // The delete happens only on confirm. Both the confirm and dismiss paths clear deletingEntry
    // so the dialog closes.
    deletingEntry?.let { e ->
        ConfirmDialog(
            title = t("Delete Entry?", "एंट्री हटाएँ?", "Entry hatayein?"),
            message = t(
                "This will delete \"${e.jewellery}\" and all its loan installments.",
                "\"${e.jewellery}\" और उसके सारे कर्ज़ हट जाएँगे।",
                "\"${e.jewellery}\" aur uske saare karz hat jayenge."
            ),
            confirmLabel = t("Delete", "हटाएँ", "Hatayein"),
            destructive = true,
            onConfirm = { viewModel.deleteEntry(customerId, e.id); deletingEntry = null },
            onDismiss = { deletingEntry = null }
        )
    }

    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onAddNew,
                containerColor = Brand500,
                contentColor = androidx.compose.ui.graphics.Color.White,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text(t("Add Jewellery", "गहना जोड़ें", "Gehna jodein")) }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pv ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pv),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            // ── Header ────────────────────────────────────────────────────
            item {
                // The holder is passed rather than its value, so the item reads current state
                // itself.
                EntriesTopBar(navController, stateHolder)
            }

            stickyHeader {
                // As a sticky header, the search bar stays pinned at the top while the list
                // scrolls.
                EntriesSearchBar(viewModel, stateHolder)
            }

            // ── Summary Card ───────────────────────────────────────────────
            if (!state.isLoading) {
                // The summary is left out while loading, so it never shows totals from empty maps.
                item {
                    EntriesSummaryItem(stateHolder)
                }
            }

            // ── Entries List ───────────────────────────────────────────────
            when {
                // Three placeholder rows stand in for the list until loading ends.
                state.isLoading -> items(3) { EntryPlaceholder() }
                state.filtered.isEmpty() -> {
                    item {
                        // The empty state's add action is the same onAddNew, so it goes through
                        // the same free-tier check.
                        EntriesEmptyItem(onAddNew)
                    }
                }
                else -> {
                    item {
                        EntriesHeaderItem(stateHolder)
                    }

                    // filtered is captured once, so the count, keys and content types all refer to
                    // the same list snapshot.
                    val filtered = state.filtered
                    items(
                        count = filtered.size,
                        key = ItemKeyProvider({ it.id }, filtered),
                        contentType = ItemContentTypeProvider(NullContentType, filtered)
                    ) { index ->
                        EntryItemContent(
                            filtered, navController, customerId, stateHolder,
                            editingEntryState, showAddDialogState, deletingEntryState,
                            receiptEntryState, viewingPhotoState
                        )(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Draws one entry as a clickable card. Owed and interest totals are computed here on each
 * recomposition, and layout is left to EntryCardContent.
 */
@Composable
fun EntryCard(
    entry: Entry,
    subEntries: List<SubEntry>,
    paymentsMap: Map<String, List<Payment>> = emptyMap(),
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onReceipt: () -> Unit,
    onPhotoClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A single timestamp keeps every sub-entry's interest at the same instant.
    val now = System.currentTimeMillis()
    // Crossed sub-entries are skipped. A sub-entry with no payments list is calculated with an
    // empty one.
    val loanBalances = subEntries.filter { !it.cross }.map { InterestCalculator.calculateBalance(it, paymentsMap[it.id] ?: emptyList(), now) }
    // totalOwed is outstanding principal plus outstanding interest. For example, 10000 principal
    // and 450 interest give 10450, while totalInterest is 450.
    val totalOwed = loanBalances.sumOf { it.principalOutstanding } + loanBalances.sumOf { it.interestOutstanding }
    val totalInterest = loanBalances.sumOf { it.interestOutstanding }
    
    // clip comes before clickable so the click ripple follows the rounded corners.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        EntryCardContent(
        entry = entry,
        onPhotoClick = onPhotoClick,
        subEntries = subEntries,
        totalOwed = totalOwed,
        totalInterest = totalInterest,
        onReceipt = onReceipt,
        onEdit = onEdit,
        onDelete = onDelete
        )
    }
}

/**
 * Totals every sub-entry of a customer into received and pending figures for the header card.
 */
@Composable
fun EntryPageSummaryCard(
    subEntryMap: Map<String, List<SubEntry>>,
    paymentsMap: Map<String, List<Payment>> = emptyMap(),
    customerName: String,
    customerPhone: String,
    customerAddress: String = "",
    customerNote: String = "",
    photoId: String = "",
    initials: String = ""
) {
    val now = System.currentTimeMillis()
    val allEntries = subEntryMap.values.flatten()
    // Sub-entries are split by the cross flag, and the two groups feed different totals.
    val loanEntries = allEntries.filter { !it.cross }
    val goldEntries = allEntries.filter { it.cross }

    var crossedAmount = 0.0
    var interestCumulative = 0.0
    var paidPrincipal = 0.0
    var paidInterest = 0.0
    var yetToPay = 0.0
    var interestDueTotal = 0.0

    // A crossed sub-entry adds its full amount to crossedAmount.
    goldEntries.forEach { e ->
        crossedAmount += e.amount
    }

    // For uncrossed sub-entries, paid amounts and outstanding amounts are summed separately from
    // each calculated balance.
    loanEntries.forEach { e ->
        val mPayments = paymentsMap[e.id] ?: emptyList()
        val balance = InterestCalculator.calculateBalance(e, mPayments, now)
        paidPrincipal += balance.principalPaid
        paidInterest += balance.interestPaid
        yetToPay += balance.principalOutstanding
        interestDueTotal += balance.interestOutstanding
    }

    // For crossed sub-entries, only the balance's totalInterest is summed, into
    // interestCumulative.
    goldEntries.forEach { e ->
        val mPayments = paymentsMap[e.id] ?: emptyList()
        interestCumulative += InterestCalculator.calculateBalance(e, mPayments, now).totalInterest
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // Received figures combine both groups. For example, crossed amounts of 5000 plus 2000 of
        // principal paid on loans give principalReceived 7000. interestReceived is built the same
        // way from interestCumulative and paidInterest.
        EntryPageSummaryContent(
        yetToPay = yetToPay,
        interestDueTotal = interestDueTotal,
        customerAddress = customerAddress,
        customerNote = customerNote,
        customerName = customerName,
        customerPhone = customerPhone,
        principalReceived = crossedAmount + paidPrincipal,
        interestReceived = interestCumulative + paidInterest,
        photoId = photoId,
        initials = initials
        )
    }
}
