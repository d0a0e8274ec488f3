/*
 * Builds one full-width row of four equal-width quick-action buttons for the home tab. Two buttons
 * forward straight to the caller's callbacks. The other two build their own click handlers from
 * the NavController, calling openBillEditor with a mode string and a Screen.BillEditor route.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.navigation.Screen

/**
 * Row of quick actions — "New bill" and "Add stock" use the given callbacks,
 * "Estimate" and "Scan & bill" open the bill editor in their own mode.
 */
@Composable
fun LazyItemScope.HomeTabQuickActions(
    navController: NavController,
    onNewBill: () -> Unit,
    onAddStock: () -> Unit,
) {
    // Each button takes Modifier.weight(1f), so the four share equally the width left after the
    // 16dp side padding and three 10dp gaps. For example, 360dp minus 32dp minus 30dp leaves
    // 298dp, which gives each button 74.5dp. Alignment.Top keeps labels of different heights lined
    // up at the top.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickAction(
            t("New bill", "नया बिल", "Naya bill"),
            Icons.Default.PostAdd,
            Modifier.weight(1f),
            onNewBill,
        )
        // remember(navController) keeps this lambda until the NavController instance changes, so
        // recomposition does not hand QuickAction a new handler. "ESTIMATE" is given both as the
        // mode and to Screen.BillEditor.new.
        QuickAction(
            t("Estimate", "अनुमान", "Estimate"),
            Icons.Default.RequestQuote,
            Modifier.weight(1f),
            onClick = remember(navController) {
                { openBillEditor(navController, "ESTIMATE", Screen.BillEditor.new("ESTIMATE")) }
            },
        )
        // Like New bill, this forwards the caller's onAddStock unchanged.
        QuickAction(
            t("Add stock", "\u0938\u094d\u091f\u0949\u0915 \u091c\u094b\u0921\u093c\u0947\u0902", "Stock jodein"),
            Icons.Default.AddBox,
            Modifier.weight(1f),
            onAddStock,
        )
        // Same pattern as Estimate, but it passes mode "SALE" with the scan route instead of new.
        QuickAction(
            t("Scan & bill", "स्कैन बिल", "Scan bill"),
            Icons.Default.QrCodeScanner,
            Modifier.weight(1f),
            onClick = remember(navController) {
                { openBillEditor(navController, "SALE", Screen.BillEditor.scan()) }
            },
        )
    }
}
