/*
 * Builds the payments top bar, with a back button that navigates up and a subtitle naming the
 * loan's date once the sub-entry is available.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar

@Composable
internal fun PaymentsScreenTopBarItem(subEntry: SubEntry?, navController: NavController) {
    KhataTopBar(
        title = t("Payments", "जमा", "Jama"),
        subtitle = subEntry?.let {
            t("Loan from ${DateFormatter.dateOnly(it.time)}",
              "${DateFormatter.dateOnly(it.time)} का कर्ज़",
              "${DateFormatter.dateOnly(it.time)} ka karz")
        } ?: "",
        showBack = true,
        onBack = { navController.navigateUp() }
    )
}
