/*
 * Shows a red error line when the typed payment amount is above the remaining balance, and nothing
 * otherwise; the message is passed in three language variants.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.core.theme.Error
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees

@Composable
internal fun AddPaymentSheetAmountError(amount: Double, remaining: Double, amountText: MutableState<String>) {
    // A small tolerance absorbs floating-point rounding of the balance
    if (amountText.value.isNotBlank() && amount > remaining + 0.01) {
        Text(
            t("Cannot exceed balance of ${remaining.toIndianRupees()}",
              "बाकी रकम ${remaining.toIndianRupees()} से ज़्यादा नहीं हो सकती",
              "Baaki rakam ${remaining.toIndianRupees()} se zyada nahi ho sakti"),
            color = Error
        )
    }
}
