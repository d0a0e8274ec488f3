/*
 * Shows an empty-state block inside a lazy list when there are no jewellery entries, with a button
 * that calls addNew.
 */
package com.torvotor.ujkhataapp.presentation.entries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.EmptyState

@Composable
fun LazyItemScope.EntriesEmptyItem(
    addNew: () -> Unit
) {
    // addNew is passed straight through as onAction, so the caller decides what the button does;
    // nothing here holds state.
    EmptyState(
        icon        = Icons.Outlined.Diamond,
        title       = t("No Jewellery Added", "कोई गहना नहीं जोड़ा", "Koi gehna nahi joda"),
        subtitle    = t(
            "Tap + to add the first loan entry.",
            "पहली एंट्री जोड़ने के लिए + दबाएँ।",
            "Pehli entry jodne ke liye + dabayein."
        ),
        actionLabel = t("Add Jewellery", "गहना जोड़ें", "Gehna jodein"),
        onAction    = addNew
    )
}
