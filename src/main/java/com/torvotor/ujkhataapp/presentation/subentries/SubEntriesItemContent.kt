/*
 * Connects a lazy-list item slot to SubEntryCard: given an index, it looks up the sub-entry, reads
 * that entry's payments from the current UI state and wires the card's four callbacks to action
 * objects. The edit, delete and cross-toggle actions write into the shared mutable state holders
 * passed in, while the payments action navigates with the NavController.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.SubEntriesUiState

// Renders one sub-entry card together with its payment history.
class SubEntriesItemContent(
    private val items: List<SubEntry>,
    private val navController: NavController,
    private val customerId: String,
    private val entryId: String,
    private val stateDelegate: State<SubEntriesUiState>,
    private val editingSubEntryDelegate: MutableState<SubEntry?>,
    private val showAddDialogDelegate: MutableState<Boolean>,
    private val deletingSubEntryDelegate: MutableState<SubEntry?>,
    private val crossTogglingDelegate: MutableState<SubEntry?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the lookup throws.
        val entry    = items[i]
        // A sub-entry with no key in paymentsMap gets an empty payment list instead of null.
        val paidList = (subEntriesScreenState(stateDelegate).paymentsMap[entry.id] ?: emptyList())
        SubEntryCard(
            subEntry      = entry,
            payments      = paidList,
            onEdit        = EditSubEntryAction(entry, editingSubEntryDelegate, showAddDialogDelegate),
            onDelete      = DeleteSubEntryAction(entry, deletingSubEntryDelegate),
            onCrossToggle = ToggleCrossAction(entry, crossTogglingDelegate),
            onAction      = OpenPaymentsAction(navController, customerId, entryId, entry),
            modifier     = scope.run { Modifier.animateItem() }
        )
    }
}
