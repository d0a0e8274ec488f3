/*
 * Builds the portfolio analytics screen from the view model's customer state. AnalyticsScreen
 * reads the customer list and the per-customer summaries, turns them into totals, risk counts and
 * a top-five list, and passes those plain values to private composables placed as items of one
 * LazyColumn. Only AnalyticsScreen reads the view model; every other function here draws only from
 * its parameters. The LOW risk count is derived in two places as the summaries left over after
 * HIGH and MEDIUM, and the two section titles hand their lazy item scope to
 * AnalyticsSectionHeaders.
 */
package com.torvotor.ujkhataapp.presentation.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.Brush
import com.torvotor.ujkhataapp.core.theme.Brand50
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.theme.Gold100
import com.torvotor.ujkhataapp.core.theme.PaidBg
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidBg
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.theme.Warning
import com.torvotor.ujkhataapp.core.theme.WarningBg
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.CustomerSummary
import com.torvotor.ujkhataapp.presentation.common.KhataTopBar
import com.torvotor.ujkhataapp.presentation.common.PersonAvatar
import com.torvotor.ujkhataapp.presentation.common.SoftCard
import com.torvotor.ujkhataapp.presentation.common.StatusPill

import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.RiskLevel
import com.torvotor.ujkhataapp.presentation.KhataViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Screen entry point. Every figure below is recomputed on each recomposition, because none of it
 * is wrapped in remember.
 */
@Composable
fun AnalyticsScreen(viewModel: KhataViewModel, navController: NavController) {
    // collectAsState subscribes to the flow, so each new customersState value recomposes the
    // screen with fresh customers and summaries.
    val state = viewModel.customersState.collectAsState()
    val nowMillis = System.currentTimeMillis()
    val customers = state.value.customers
    val summaries = state.value.customerSummaries

    // Pre-compute all derived info
    var totalOutstanding = 0.0; for (s in summaries.values) { totalOutstanding += s.totalUnpaid }
    // Collected and interest totals add up totalPaid and unpaidInterest across all summaries, in
    // the same way as the outstanding total above.
    var totalCollected = 0.0; for (s in summaries.values) { totalCollected += s.totalPaid }
    var totalInterest = 0.0; for (s in summaries.values) { totalInterest += s.unpaidInterest }
    // Risk counts come from summaries, not from the customer list, so a customer without a summary
    // is counted in no level.
    val highRisk = summaries.values.count { it.riskLevel == RiskLevel.HIGH }
    val medRisk = summaries.values.count { it.riskLevel == RiskLevel.MEDIUM }
    // Ranks by unpaid amount, highest first; take(5) returns fewer entries when there are fewer
    // than five summaries.
    val top5 = summaries.values.sortedByDescending { it.totalUnpaid }.take(5)
    // Pairs each top summary with its customer by id. A summary whose customerId has no customer
    // is dropped, so the list can hold fewer than five rows even when five summaries exist.
    val customerTop5 = top5.mapNotNull { s ->
        customers.find { it.id == s.customerId }?.let { Pair(it, s) }
    }

    // Month labels for the last six months
    val monthFormat = SimpleDateFormat("MMM yy", DateFormatter.locale())
    val cal = Calendar.getInstance()
    val monthLabels = (5 downTo 0).map { offset ->
        cal.time = Date(nowMillis)
        cal.add(Calendar.MONTH, -offset)
        monthFormat.format(cal.time)
    }

    // The Scaffold's padding goes on the LazyColumn, and consumeWindowInsets marks it as used so
    // inset-aware children do not add it a second time.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).consumeWindowInsets(pad),
            contentPadding = PaddingValues(bottom = 40.dp)
        ) {
            // The order of these item calls is the top-to-bottom order on screen.
            item { AnalyticsHeader(customers, summaries, navController) }
            item {
                AnalyticsSummary(
                    totalOutstanding, totalCollected, totalInterest,
                    customers, highRisk, medRisk, summaries
                )
            }
            item { AnalyticsTrend(totalOutstanding, totalCollected) }
            // The top-customers title and rows are left out entirely when no summary could be
            // matched to a customer.
            if (customerTop5.isNotEmpty()) {
                item { TopCustomersTitle() }
                // itemsIndexed supplies a zero-based index, which TopCustomerRow shows as the
                // rank.
                itemsIndexed(customerTop5) { index, entry -> TopCustomerRow(index, entry) }
            }
            item { RiskSummaryTitle() }
            item { AnalyticsLegend(highRisk, medRisk, summaries) }
        }
    }
}

/**
 * Small stat tile with a faded label over a bold count. The caller passes the modifier so each
 * chip can take an equal weight in its row.
 */
@Composable
private fun RiskChip(
    label: String, count: Int, color: Color, bg: Color, modifier: Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = color.copy(alpha = 0.7f), fontSize = 9.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("$count", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun RiskRow(label: String, count: Int, color: Color) {
    // The label takes weight(1f), so it fills the spare width and pushes the count to the right
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(
            t("$count customers", "$count ग्राहक", "$count grahak"),
            color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall
        )
    }
}

// ── List items ───────────────────────────────────────────────────────

@Composable
private fun AnalyticsHeader(
    customers: List<Customer>, summaries: Map<String, CustomerSummary>, navController: NavController
) {
    // Counts summaries with a positive unpaid amount, while the customer figure in the subtitle is
    // the size of the full list, so the two can come from different sets.
    val withDues = summaries.values.count { it.totalUnpaid > 0 }
    // Back navigation pops one level with navigateUp.
    KhataTopBar(
        title = t("Portfolio Analytics", "पोर्टफ़ोलियो का हिसाब", "Portfolio ka hisaab"),
        subtitle = t("${customers.size} customers • $withDues with dues",
            "${customers.size} ग्राहक • $withDues पर बकाया",
            "${customers.size} grahak • $withDues par baaki"),
        showBack = true,
        onBack = { navController.navigateUp() }
    )
}

@Composable
private fun AnalyticsSummary(
    totalOutstanding: Double, totalCollected: Double, totalInterest: Double,
    customers: List<Customer>, highRisk: Int, medRisk: Int, summaries: Map<String, CustomerSummary>
) {
    // Modifier order matters here. The first padding is a 16dp margin outside the rounded
    // gradient, and the last padding is 18dp of space inside it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(Brand700, Brand500)))
            .padding(18.dp)
    ) {
        Text(t("Total outstanding", "कुल बकाया", "Kul baaki"), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        Text(totalOutstanding.toIndianRupees(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(t("${customers.size} customers", "${customers.size} ग्राहक", "${customers.size} grahak"),
            color = Gold100, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        // Two columns with weight 1f each split the row width evenly between collected and
        // interest.
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text(t("Collected", "वसूला", "Vasool"), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                Text(totalCollected.toIndianRupees(), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(t("Interest due", "बाकी ब्याज", "Baaki byaj"), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                Text(totalInterest.toIndianRupees(), color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(14.dp))
        // Every summary falls in exactly one level, so LOW is what HIGH and MEDIUM leave.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RiskChip(t("HIGH", "ज़्यादा", "ZYADA"), highRisk, UnpaidRed, UnpaidBg, Modifier.weight(1f))
            RiskChip(t("MEDIUM", "मध्यम", "MADHYAM"), medRisk, Warning, WarningBg, Modifier.weight(1f))
            // For example, 10 summaries with 2 HIGH and 3 MEDIUM show 5 in the LOW chip.
            RiskChip(t("LOW", "कम", "KAM"), summaries.size - highRisk - medRisk, PaidGreen, PaidBg, Modifier.weight(1f))
        }
    }
}

@Composable
private fun AnalyticsTrend(totalOutstanding: Double, totalCollected: Double) {
    // Uses outstanding plus collected as the whole. For example, 3000 outstanding and 1000
    // collected give a total of 4000 and a share of 0.25.
    val total = totalOutstanding + totalCollected
    // Nothing lent yet gives 0 instead of the NaN from 0/0.
    val collectedShare = if (total > 0) (totalCollected / total).toFloat() else 0f
    SoftCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(t("Collection progress", "वसूली", "Vasooli"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(10.dp))
        // The progress lambda returns the share computed above, so the green part fills that
        // fraction of the bar and the faded red track shows the rest.
        LinearProgressIndicator(
            progress = { collectedShare },
            modifier = Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)),
            color = PaidGreen,
            trackColor = UnpaidRed.copy(alpha = 0.25f),
        )
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Each percentage is rounded on its own with no decimals. A share of 0.25 shows 25%
            // and 75%, but the two rounded figures can add up to 99 or 101. When the total is zero
            // the row shows 0% collected and 100% outstanding.
            Text(t("Collected ${"%.0f".format(collectedShare * 100)}%", "वसूला ${"%.0f".format(collectedShare * 100)}%",
                "Vasool ${"%.0f".format(collectedShare * 100)}%"), color = PaidGreen,
                style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            Text(t("Outstanding ${"%.0f".format((1 - collectedShare) * 100)}%", "बकाया ${"%.0f".format((1 - collectedShare) * 100)}%",
                "Baaki ${"%.0f".format((1 - collectedShare) * 100)}%"), color = UnpaidRed,
                style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun LazyItemScope.TopCustomersTitle() = AnalyticsSectionHeaders.topCustomersHeader(this)

@Composable
private fun TopCustomerRow(index: Int, entry: Pair<Customer, CustomerSummary>) {
    val (customer, summary) = entry
    SoftCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Rank badge. A zero-based index of 0 shows as 1.
            Box(
                modifier = Modifier.size(26.dp).clip(CircleShape).background(Brand50),
                contentAlignment = Alignment.Center
            ) { Text("${index + 1}", color = Brand700, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
            Spacer(Modifier.width(10.dp))
            PersonAvatar(customer.photoId, customer.initials, 40.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // maxLines = 1 keeps a long name to one line, so every row keeps the same height.
                Text(customer.customerName, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(
                    t("${summary.totalEntries} entries • ${summary.overdueMonths} months",
                        "${summary.totalEntries} एंट्री • ${summary.overdueMonths} महीने",
                        "${summary.totalEntries} entry • ${summary.overdueMonths} mahine"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(summary.totalUnpaid.toIndianRupees(), color = UnpaidRed, fontWeight = FontWeight.Bold)
                // The pill's text and colour follow the summary's stored riskLevel, not anything
                // recomputed here.
                when (summary.riskLevel) {
                    RiskLevel.HIGH -> StatusPill(t("High risk", "ज़्यादा जोखिम", "Zyada risk"), UnpaidRed)
                    RiskLevel.MEDIUM -> StatusPill(t("Medium", "मध्यम", "Madhyam"), Warning)
                    RiskLevel.LOW -> StatusPill(t("Low", "कम", "Kam"), PaidGreen)
                }
            }
        }
    }
}

@Composable
private fun LazyItemScope.RiskSummaryTitle() = AnalyticsSectionHeaders.riskSummaryHeader(this)

@Composable
private fun AnalyticsLegend(highRisk: Int, medRisk: Int, summaries: Map<String, CustomerSummary>) {
    SoftCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            RiskRow(t("High risk (12+ months overdue)", "ज़्यादा जोखिम (12+ महीने)", "Zyada risk (12+ mahine)"),
                highRisk, UnpaidRed)
            RiskRow(t("Medium risk (6–11 months)", "मध्यम जोखिम (6–11 महीने)", "Madhyam risk (6–11 mahine)"),
                medRisk, Warning)
            RiskRow(t("Low risk (under 6 months)", "कम जोखिम (6 महीने से कम)", "Kam risk (6 mahine se kam)"),
                summaries.size - highRisk - medRisk, PaidGreen)
        }
    }
}
