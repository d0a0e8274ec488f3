/*
 * Renders one row of a lazy entry list as an EntryCard, taking the entry by index from items and
 * its sub-entries from the current UI state. Clicking the card navigates to that entry's
 * sub-entries screen. The other card actions only write the clicked entry into shared mutable
 * holders owned by the caller, which opens the edit, delete, receipt or photo views. Edit also
 * sets showAddDialog to true.
 */
package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.presentation.EntriesUiState
import com.torvotor.ujkhataapp.presentation.navigation.Screen

internal class EntryItemContent(
    private val items: List<Entry>,
    private val navController: NavController,
    private val customerId: String,
    private val state: State<EntriesUiState>,
    private val editingEntry: MutableState<Entry?>,
    private val showAddDialog: MutableState<Boolean>,
    private val deletingEntry: MutableState<Entry?>,
    private val receiptEntry: MutableState<Entry?>,
    private val viewingPhoto: MutableState<Entry?>
) {
    /**
     * Reads state.value during composition, so this row recomposes whenever the UI state changes.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index throws.
        val element = items[index]
        // An entry with no key in subEntryMap gets an empty list rather than null.
        val entryList = state.value.subEntryMap[element.id] ?: emptyList()
        // Modifier.animateItem is only reachable with a LazyItemScope receiver, which is why the
        // modifier is built inside with(lazyItemScope).
        EntryCard(
            entry = element,
            subEntries = entryList,
            paymentsMap = state.value.paymentsMap,
            onClick = {
                navController.navigate(Screen.SubEntries.route(customerId, element.id))
            },
            onEdit = {
                editingEntry.value = element
                showAddDialog.value = true
            },
            onDelete = {
                deletingEntry.value = element
            },
            onReceipt = {
                receiptEntry.value = element
            },
            onPhotoClick = {
                viewingPhoto.value = element
            },
            modifier = with(lazyItemScope) { Modifier.animateItem() }
        )
    }
}
