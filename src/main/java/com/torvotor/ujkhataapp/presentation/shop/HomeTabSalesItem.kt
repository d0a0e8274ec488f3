/*
 * Draws the home tab's row for today: two equal-width tiles showing the sales total with its bill
 * count and the amount collected today. Neither tile is given a click handler, so unlike the dues
 * and stock row, this row navigates nowhere. Every value comes from the ShopReport passed in.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.theme.Info
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.ShopReport
import com.torvotor.ujkhataapp.core.utils.t

/**
 * The returned lambda reads report when it runs, so a new report shows only when this function is
 * called again with it.
 */
internal fun HomeTabSalesItem(report: ShopReport): @Composable LazyItemScope.() -> Unit = {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The English hint adds "s" unless todayBills is 1, so 3 reads "3 bills" and 1 reads "1
        // bill". The other two strings stay the same for any count.
        StatTile(
            label = t("Today's sales", "आज की बिक्री", "Aaj ki bikri"),
            value = rs(report.todaySales),
            hint = t(
                "${report.todayBills} bill${if (report.todayBills == 1) "" else "s"}",
                "${report.todayBills} बिल",
                "${report.todayBills} bill",
            ),
            icon = Icons.Filled.TrendingUp, accent = PaidGreen,
            modifier = Modifier.weight(1f),
        )
        // The hint is fixed text listing payment modes and takes nothing from report. Only the
        // value shown changes with todayCollected.
        StatTile(
            label = t("Collected today", "आज जमा", "Aaj jama"),
            value = rs(report.todayCollected),
            hint = t("cash + UPI + card", "नकद + UPI + कार्ड", "cash + UPI + card"),
            icon = Icons.Filled.Payments, accent = Info,
            modifier = Modifier.weight(1f),
        )
    }
}
