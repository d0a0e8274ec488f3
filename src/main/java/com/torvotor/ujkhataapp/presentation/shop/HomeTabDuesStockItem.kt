/*
 * Draws the home tab's row of two equal-width tiles, filled from ShopReport. The dues tile shows
 * the total owed and the number of pending bills, and its click opens the shop udhaar screen. The
 * stock tile shows the piece count and the metal value, and its click is handed back to the caller
 * through onOpenStock.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.torvotor.ujkhataapp.core.theme.Gold700
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.ShopReport
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/**
 * Returns a lambda rather than drawing anything itself, so the caller can pass it as a lazy-list
 * item. Both tiles get weight 1f, which gives each of them half of the row's width.
 */
internal fun HomeTabDuesStockItem(
    report: ShopReport,
    navController: NavController,
    onOpenStock: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The English hint drops the plural "s" only when dueBills is exactly 1: 0 gives "0 bills
        // pending" and 1 gives "1 bill pending". The other two strings never change form. The
        // navigate lambda is remembered with navController as its key.
        StatTile(
            label = t("Dues (udhaar)", "बकाया (उधार)", "Baaki (udhaar)"),
            value = rs(report.totalDue),
            hint = t(
                "${report.dueBills} bill${if (report.dueBills == 1) "" else "s"} pending",
                "${report.dueBills} बिल बाकी",
                "${report.dueBills} bill baaki",
            ),
            icon = Icons.Filled.HourglassTop, accent = UnpaidRed,
            modifier = Modifier.weight(1f),
            onClick = remember(navController) { { navController.navigate(Screen.ShopUdhaar.route) } },
        )
        // Unlike the dues tile, this tile's navigation is not decided here, so the caller chooses
        // what opening stock means.
        StatTile(
            label = t("In stock", "स्टॉक में", "Stock mein"),
            value = t("${report.stockPieces} pcs", "${report.stockPieces} नग", "${report.stockPieces} pcs"),
            hint = rs(report.stockValue) + t(" metal", " धातु", " dhatu"),
            icon = Icons.Filled.Inventory2, accent = Gold700,
            modifier = Modifier.weight(1f),
            onClick = onOpenStock,
        )
    }
}
