/*
 * Shows the customer search bar. Its text is the query held in state, and each edit is sent to
 * viewModel.setCustomerSearch.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.CustomersUiState
import com.torvotor.ujkhataapp.presentation.KhataViewModel

@Composable
internal fun SearchHeaderItem(viewModel: KhataViewModel, state: State<CustomersUiState>, stickyScope: LazyItemScope, index: Int) {
    // The bound method reference is remembered per viewModel, so the same onQueryChange instance
    // is passed on every recomposition instead of a fresh reference each time.
    SearchBar(
        query         = state.value.searchQuery,
        onQueryChange = remember(viewModel) { viewModel::setCustomerSearch },
        placeholder   = t("Search customers, towns, numbers…",
            "ग्राहक, गाँव, नंबर खोजें…",
            "Grahak, gaon, number khojein…")
    )
}
