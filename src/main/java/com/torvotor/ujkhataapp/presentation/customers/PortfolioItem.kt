/*
 * Shows the portfolio card as a list item, and draws nothing while state.value.portfolio is null.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torvotor.ujkhataapp.presentation.CustomersUiState

@Composable
internal fun PortfolioItem(state: State<CustomersUiState>, itemScope: LazyItemScope) {
    state.value.portfolio?.let { PortfolioCard(it) }
}
