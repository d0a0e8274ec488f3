/*
 * Titles the customer list section: ALL CUSTOMERS when the search query is blank, otherwise a
 * results heading that carries the filtered count.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.CustomersUiState
import com.torvotor.ujkhataapp.presentation.common.SectionHeader

@Composable
internal fun SectionHeaderItem(state: State<CustomersUiState>, itemScope: LazyItemScope) {
    // For example, a query that matches 3 customers gives RESULTS (3), and a query of only spaces
    // counts as blank.
    SectionHeader(
        title    = if (state.value.searchQuery.isBlank())
            t("ALL CUSTOMERS", "सभी ग्राहक", "SABHI GRAHAK")
        else
            t("RESULTS (${state.value.filtered.size})", "नतीजे (${state.value.filtered.size})",
                "NATEEJE (${state.value.filtered.size})")
    )
}
