/*
 * Binds the entries search field to the view model: the query shown comes from the UI state and
 * each edit goes to setEntrySearch.
 */
package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.EntriesUiState
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.customers.SearchBar

@Composable
fun LazyItemScope.EntriesSearchBar(
    viewModel: KhataViewModel,
    state: State<EntriesUiState>
) {
    // The displayed query comes only from state, so typed text appears only if setEntrySearch
    // feeds it back into searchQuery.
    SearchBar(
        query       = state.value.searchQuery,
        onQueryChange = viewModel::setEntrySearch,
        placeholder = t(
            "Search by jewellery name…",
            "गहने का नाम खोजें…",
            "Gehne ka naam khojein…"
        )
    )
}
