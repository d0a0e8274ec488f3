package com.torvotor.ujkhataapp.presentation.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.RiskLevel
import com.torvotor.ujkhataapp.presentation.KhataViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@Composable
fun AnalyticsScreen(viewModel: KhataViewModel, navController: NavController) {
    val state = viewModel.customersState.collectAsState()
    // Read once per composition so that every month label is built from the same instant.
    val nowMillis = System.currentTimeMillis()
    val customers = state.value.customers
    val summaries = state.value.customerSummaries

    // Pre-compute all derived info
    var totalOutstanding = 0.0; for (s in summaries.values) { totalOutstanding += s.totalUnpaid }
    // These totals come from summaries only, so a customer with no summary adds nothing.
    var totalCollected = 0.0; for (s in summaries.values) { totalCollected += s.totalPaid }
    var totalInterest = 0.0; for (s in summaries.values) { totalInterest += s.unpaidInterest }
    val highRisk = summaries.values.count { it.riskLevel == RiskLevel.HIGH }
    val medRisk = summaries.values.count { it.riskLevel == RiskLevel.MEDIUM }
    val top5 = summaries.values.sortedByDescending { it.totalUnpaid }.take(5)
    // Summaries with no matching customer are dropped, so this list can hold fewer than five
    // entries, or none.
    val customerTop5 = top5.mapNotNull { s ->
        customers.find { it.id == s.customerId }?.let { Pair(it, s) }
    }

    // Month labels for the last six months
    val monthFormat = SimpleDateFormat("MMM yy", DateFormatter.locale())
    val cal = Calendar.getInstance()
    // The calendar is reset to nowMillis on every step because add() changes it in place; without
    // the reset the offsets would pile up (1, then 1+2, and so on). 5 downTo 0 lists the oldest
    // month first, ending with the current one.
    val monthLabels = (5 downTo 0).map { offset ->
        cal.time = Date(nowMillis)
        // Calendar clamps the day to the target month's length, so 31 March minus one month gives
        // the last day of February.
        cal.add(Calendar.MONTH, -offset)
        monthFormat.format(cal.time)
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(bottom = 40.dp)
        ) {
            item { AnalyticsHeader(customers, summaries, navController) }
            item {
                AnalyticsSummary(
                    totalOutstanding, totalCollected, totalInterest,
                    customers, highRisk, medRisk, summaries
                )
            }
            item { AnalyticsTrend(totalOutstanding, totalCollected) }
            // The title and rows appear only when at least one top summary matched a customer.
            if (customerTop5.isNotEmpty()) {
                item { TopCustomersTitle() }
                itemsIndexed(customerTop5) { index, entry -> TopCustomerRow(index, entry) }
            }
            item { AnalyticsFooter() }
            item { AnalyticsLegend(highRisk, medRisk, summaries) }
        }
    }
}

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
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight gives the label all spare width, which keeps the count at the right edge.
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(
            t("$count customers", "$count ग्राहक", "$count grahak"),
            color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall
        )
    }
}
