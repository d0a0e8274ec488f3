/*
 * Shows the shop's reports tab as one scrolling list. It takes a prepared report from ShopUiState
 * and lays it out in sections: this month's money figures, counts of aged and low stock, and, when
 * there is data, all-time sales per category. ShopReportsTab does no arithmetic of its own. It
 * turns each figure into text through rs or grams and passes it to ReportLine or AlertLine, which
 * each draw a single row. compact is a separate helper that shortens an amount with K, L or Cr
 * suffixes.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.DonutSmall
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Recycling
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Gold700
import com.torvotor.ujkhataapp.core.theme.IndigoAccent
import com.torvotor.ujkhataapp.core.theme.Info
import com.torvotor.ujkhataapp.core.theme.InterestPurple
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.StatusAmber
import com.torvotor.ujkhataapp.core.theme.StatusRed
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.IconBadge
import com.torvotor.ujkhataapp.presentation.common.SectionHeader
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import com.torvotor.ujkhataapp.presentation.common.StatusPill

@Composable
fun ShopReportsTab(state: ShopUiState) {
    val invoices = state.invoices
    val stock = state.stock
    val rates = state.rates
    // The report is read from state only when invoices, stock or rates differ from the previous
    // composition by equality. On any other recomposition, the value remembered earlier is shown.
    val report = remember(invoices, stock, rates) { state.report }
    // The bottom padding is larger than the top so the last card can scroll clear of the screen
    // edge.
    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp, top = 12.dp)) {

        // ── Report ─────────────────────────────────────────────────
        item {
            SectionHeader(
                t("Reports", "रिपोर्ट", "Reports"),
                subtitle = t("This month", "इस महीने", "Is mahine"),
                icon = Icons.Default.Insights,
            )
        }
        // All six lines share one card and keep this order. Each row's icon and amount use the
        // same colour, so a colour marks a kind of figure across the tab.
        item {
            SoftCard {
                ReportLine(
                    Icons.Default.TrendingUp, PaidGreen,
                    t("Sales", "बिक्री", "Bikri"),
                    rs(report.monthSales),
                    t("${report.monthBills} bills", "${report.monthBills} बिल", "${report.monthBills} bill")
                )
                // A null note leaves this row with only its label, so it is shorter than its
                // neighbours.
                ReportLine(Icons.Default.Payments, Info, t("Money received", "मिला पैसा", "Mila paisa"), rs(report.monthCollected), null)
                ReportLine(
                    Icons.Default.AccountBalance, InterestPurple,
                    t("GST collected", "GST जमा", "GST jama"),
                    rs(report.monthGst),
                    t("to pay to govt", "सरकार को देना", "sarkar ko dena")
                )
                // The note tells the reader that this profit covers only part of the sales. Items
                // without a purchase cost add nothing here, even though they are counted in the
                // sales figure above.
                ReportLine(
                    Icons.Default.Savings, Gold700,
                    t("Profit (tagged items)", "मुनाफ़ा (टैग वाले)", "Munafa (tag wale)"),
                    rs(report.monthProfit),
                    t("only items with purchase cost", "जिनका खरीद दाम लिखा है", "jinka kharid daam likha hai")
                )
                ReportLine(
                    Icons.Default.Recycling, Brand500,
                    t("Old gold taken", "पुराना सोना लिया", "Purana sona liya"),
                    rs(report.monthOldGoldValue),
                    grams(report.monthOldGoldWeight)
                )
                // Unlike the rows above, which are headed "This month", this figure and its bill
                // count cover all time.
                ReportLine(
                    Icons.Default.HourglassTop, UnpaidRed,
                    t("Total dues (all time)", "कुल बकाया", "Kul baaki"),
                    rs(report.totalDue),
                    t("${report.dueBills} bills", "${report.dueBills} बिल", "${report.dueBills} bill")
                )
            }
        }
        item {
            SectionHeader(
                t("Stock status", "स्टॉक की हालत", "Stock ki halat"),
                icon = Icons.Default.Inventory2,
            )
        }
        // The three counts are kept in separate buckets on the report: 60+ days, 45–60 days, and
        // below 2 gm. Dividers separate the rows inside the single card.
        item {
            SoftCard {
                AlertLine(
                    t("Not selling for 60+ days (trouble!)", "60+ दिन से नहीं बिका (मुसीबत)", "60+ din se nahi becha (trouble)"),
                    report.deadItemsCount,
                    StatusRed,
                )
                HorizontalDivider()
                AlertLine(
                    t("Old (45-60 days)", "पुराना (45–60 दिन)", "Purana (45-60 din)"),
                    report.oldItemsCount,
                    StatusAmber,
                )
                HorizontalDivider()
                AlertLine(
                    t("Running low (below 2 gm)", "कम बचा (2 ग्राम से नीचे)", "Kam bacha (2g se niche)"),
                    report.lowItemsCount,
                    StatusAmber,
                )
            }
        }
        // With no category data, both the header and the card are left out, so the list simply
        // ends after stock status.
        if (report.topCategories.isNotEmpty()) {
            item {
                SectionHeader(
                    t("Category-wise sales", "श्रेणी-वार बिक्री", "Category-wise bikri"),
                    subtitle = t("All time", "कुल मिलाकर", "Kul milake"),
                    icon = Icons.Default.DonutSmall,
                )
            }
            item {
                SoftCard {
                    // Each entry is split into a category label and a sales amount. The rows
                    // follow the iteration order of topCategories, and nothing here sorts them.
                    report.topCategories.forEach { (category, sales) ->
                        ReportLine(
                            Icons.Default.Category,
                            IndigoAccent,
                            category,
                            rs(sales),
                            null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one report row: an icon badge, then a label with an optional note, then the formatted
 * value at the right edge in the badge's colour.
 */
@Composable
private fun ReportLine(icon: ImageVector, color: Color, label: String, value: String, note: String?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconBadge(icon, color, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the label column take all leftover width. This pushes the value to the
        // end of the row, and long labels wrap instead of pushing the value off screen.
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // The note line is emitted only when note is non-null, so rows without one are
            // shorter.
            note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Text(value, fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium, color = color)
    }
}

/** A stock-status line: the label, then the count of pieces in a coloured pill. */
@Composable
private fun AlertLine(label: String, count: Int, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // A zero count always shows green, whatever colour the caller passed. The alert colour
        // appears only when at least one piece falls in the bucket.
        StatusPill(t("$count pcs", "$count नग", "$count pcs"), if (count > 0) color else PaidGreen)
    }
}

/**
 * Shortens an amount using Indian units: 1_00_00_000 is ten million (crore) and 1_00_000 is a
 * hundred thousand (lakh). For example, 2,50,000 gives "2.5L" and 1,23,45,678 gives "12.3Cr".
 * Negative amounts always fall through to the plain branch.
 */
internal fun compact(v: Double): String = when {
    v >= 1_00_00_000 -> "${"%.1f".format(v / 1_00_00_000)}Cr"
    v >= 1_00_000 -> "${"%.1f".format(v / 1_00_000)}L"
    // Thousands keep no decimals, so 45,600 gives "46K". A value just under 1,000, such as 999.6,
    // rounds to "1000" in the plain branch below.
    v >= 1_000 -> "${"%.0f".format(v / 1_000)}K"
    else -> "%.0f".format(v)
}
