/*
 * Places a summary card in a lazy list and passes it the current sub-entries and payments map,
 * both read from the shared UI state.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torvotor.ujkhataapp.presentation.SubEntriesUiState

internal class SubEntrySummaryItem(private val state: State<SubEntriesUiState>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SubEntrySummaryCard(state.value.subEntries, state.value.paymentsMap)
    }
}
