/*
 * Shows an empty-state placeholder in a lazy list when there are no loans, with an icon, a title,
 * a hint and one action button. Pressing the button only sets the shared showAddDialog flag to
 * true, so the screen holding that state decides what opens.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CurrencyRupee
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.EmptyState

/**
 * EditSubEntryAction writes to the same kind of flag, so this state can be shared between adding
 * and editing.
 */
internal class AddLoanEmptyStateItem(private val showAddDialog: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The action never sets the flag back to false.
        EmptyState(
            icon = Icons.Outlined.CurrencyRupee,
            title = t("No Loans Added", "कोई कर्ज़ नहीं जोड़ा", "Koi karz nahi joda"),
            subtitle = t(
                "Tap + to add the first loan installment.",
                "पहला कर्ज़ जोड़ने के लिए + दबाएँ।",
                "Pehla karz jodne ke liye + dabayein."
            ),
            actionLabel = t("Add Loan", "कर्ज़ जोड़ें", "Karz jodein"),
            onAction = { showAddDialog.value = true }
        )
    }
}
