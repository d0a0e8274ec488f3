/*
 * Shows the empty-state panel for a loan with no payments, with an action button that opens the
 * add-payment sheet by setting shared sheet state to true.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.EmptyState

@Composable
internal fun PaymentsScreenEmptyItem(showAddSheet: MutableState<Boolean>) {
    EmptyState(
        icon = Icons.Outlined.Payments,
        title = t("No Payments Yet", "अभी कोई जमा नहीं", "Abhi koi jama nahi"),
        subtitle = t("Tap + to record the first payment against this loan.",
            "इस कर्ज़ की पहली जमा लिखने के लिए + दबाएँ।",
            "Is karz ki pehli jama likhne ke liye + dabayein."),
        actionLabel = t("Record Payment", "जमा लिखें", "Jama likhein"),
        onAction = { showAddSheet.value = true }
    )
}
