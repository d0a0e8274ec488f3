/*
 * Draws the rupee icon beside the amount field, tinted with the brand colour when the caller
 * passes isValid as true and neutral grey otherwise.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Neutral400

@Composable
internal fun AddPaymentSheetCurrencyIcon(isValid: Boolean) {
    Icon(
        Icons.Default.CurrencyRupee, null,
        tint = if (isValid) Brand500 else Neutral400
    )
}
