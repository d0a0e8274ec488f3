/*
 * Shows the placeholder for a customer list with nothing to display. It picks one of two cases by
 * whether the search query is blank. With no query it invites the user to add a customer, and its
 * action sets showAddDialog to true. With a query it suggests other search terms and shows no
 * action button.
 */
package com.torvotor.ujkhataapp.presentation.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.CustomersUiState
import com.torvotor.ujkhataapp.presentation.common.EmptyState

@Composable
internal fun EmptyStateItem(state: State<CustomersUiState>, showAddDialog: MutableState<Boolean>, itemScope: LazyItemScope) {
    // isBlank treats a query of only whitespace as empty, so a query of three spaces still shows
    // the add prompt and button. The onAction remember sits in the blank branch, so it leaves
    // composition while a query is typed.
    EmptyState(
        icon     = Icons.Outlined.PersonOff,
        title    = t(
            if (state.value.searchQuery.isBlank()) "No Customers Yet" else "No Results Found",
            if (state.value.searchQuery.isBlank()) "अभी कोई ग्राहक नहीं" else "कुछ नहीं मिला",
            if (state.value.searchQuery.isBlank()) "Abhi koi grahak nahi" else "Kuch nahi mila"
        ),
        subtitle = t(
            if (state.value.searchQuery.isBlank()) "Tap + to add your first customer."
            else "Try different search terms.",
            if (state.value.searchQuery.isBlank()) "पहला ग्राहक जोड़ने के लिए + दबाएँ।"
            else "कुछ और लिखकर खोजें।",
            if (state.value.searchQuery.isBlank()) "Pehla grahak jodne ke liye + dabayein."
            else "Kuch aur likh kar khojein."
        ),
        actionLabel = if (state.value.searchQuery.isBlank())
            t("Add Customer", "ग्राहक जोड़ें", "Grahak jodein") else null,
        onAction    = if (state.value.searchQuery.isBlank())
            remember { { showAddDialog.value = true } } else null
    )
}
