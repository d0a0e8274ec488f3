/*
 * Renders a summary row for the karigar list as a lazy-list item. It shows two BookStat cards side
 * by side, passing totalGold through grams and totalOwed through rs.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Payments
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.theme.Gold700
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.t

// Header row of the karigar list: gold held by karigars and labour still owed (never shown below zero).
@Composable
internal fun LazyItemScope.KarigarTotalsItem(totalGold: Double, totalOwed: Double) {
                // Top alignment keeps both cards level at the top when their heights differ. The
                // gold card passes a third subtitle string, while the labour card passes null.
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Both cards take weight(1f), so they split the width left after the 10dp gap
                    // evenly.
                    BookStat(t("Gold with karigars", "कारीगरों के पास सोना", "Karigaron ke paas sona"), grams(totalGold), t("fine weight", "शुद्ध वज़न", "fine wazan"), Icons.Default.Diamond, Gold700, Modifier.weight(1f))
                    // A negative owed total such as -250.0 is clamped to 0.0 before formatting.
                    // The gold total is not clamped.
                    BookStat(t("Labour to pay", "मज़दूरी देनी है", "Mazdoori deni hai"), rs(totalOwed.coerceAtLeast(0.0)), null, icon = Icons.Default.Payments, tint = UnpaidRed, modifier = Modifier.weight(1f))
                }
}
