/*
 * Renders a section header whose label carries the number of filtered entries, read from the
 * shared UI state.
 */
package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.EntriesUiState
import com.torvotor.ujkhataapp.presentation.common.SectionHeader

@Composable
fun LazyItemScope.EntriesHeaderItem(
    state: State<EntriesUiState>
) {
    // Reading state.value here makes the header recompose whenever the filtered list changes, so
    // all three label variants show the current count.
    SectionHeader(
        t(
            "JEWELLERY ENTRIES (${state.value.filtered.size})",
            "गहने (${state.value.filtered.size})",
            "GEHNE (${state.value.filtered.size})"
        )
    )
}
