/*
 * Passes the entries state to a summary card, made up of the sub-entry and payment maps plus the
 * customer's details.
 */
package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torvotor.ujkhataapp.presentation.EntriesUiState

@Composable
fun LazyItemScope.EntriesSummaryItem(
    state: State<EntriesUiState>
) {
    // While customer is null, each customer field falls back to an empty string, so the card still
    // gets non-null values.
    EntryPageSummaryCard(
        subEntryMap   = state.value.subEntryMap,
        paymentsMap   = state.value.paymentsMap,
        customerName  = state.value.customer?.customerName ?: "",
        customerPhone = state.value.customer?.number ?: "",
        photoId       = state.value.customer?.photoId ?: "",
        initials      = state.value.customer?.initials ?: "",
    )
}
