/*
 * Shows the amount an old-gold line takes off the bill as a bold green money row, labelled in
 * three languages through t. The value comes from ShopCalculator.oldGoldValue and is formatted
 * with rs.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.OldGoldLine

@Composable
internal fun ColumnScope.OldGoldValueRow(
    line: OldGoldLine,
) {
        MoneyRow(
            label = t("Value taken off", "बिल से घटेगा", "Bill se ghatega"),
            value = rs(ShopCalculator.oldGoldValue(line)),
            bold = true,
            color = PaidGreen,
        )
}
