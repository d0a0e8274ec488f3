/*
 * Shows a loan's repayment summary inside an outlined card. LoanSummaryCard only builds the card
 * frame and passes its four values unchanged to LoanSummaryCardContent, which lays out the
 * headline total and then a row of three SummaryStat columns. Money values are shown through
 * toIndianRupees, while the month count is taken from the size of the rows list.
 */
package com.torvotor.ujkhataapp.presentation.calculator

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvotor.ujkhataapp.core.theme.InterestPurple
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees

/**
 * Wraps the summary body in a full-width card; every value comes in as a parameter and none is
 * computed here.
 */
@Composable
internal fun LoanSummaryCard(
    totalPayable:  Double,
    rows:          List<AmortisationRow>,
    principal:     Double,
    totalInterest: Double,
) {
    // Zero elevation with a 1 dp outline border sets the card apart by its edge instead of a
    // shadow, and the outer padding gives it 16 dp side margins.
    Card(
        modifier  = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border    = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        LoanSummaryCardContent(
            totalPayable  = totalPayable,
            rows          = rows,
            principal     = principal,
            totalInterest = totalInterest,
        )
    }
}

/** Body of [LoanSummaryCard]: the total to repay, then principal, interest and the month count. */
@Composable
internal fun LoanSummaryCardContent(
    totalPayable:  Double,
    rows:          List<AmortisationRow>,
    principal:     Double,
    totalInterest: Double,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(t("Total to repay", "कुल चुकाना है", "Kul chukana hai"),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(totalPayable.toIndianRupees(), color = UnpaidRed, fontSize = 26.sp,
            fontWeight = FontWeight.Bold)
        // Equal 10 dp gaps above and below the divider separate the headline total from the stats
        // row.
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            // Weights 1, 1 and 0.6 split the row's width into 2.6 parts, so principal and interest
            // each take about 38% and months about 23%.
            SummaryStat(t("Principal", "मूलधन", "Mooldhan"), principal.toIndianRupees(),
                MaterialTheme.colorScheme.onSurface, Modifier.weight(1f))
            SummaryStat(t("Interest", "ब्याज", "Byaj"), totalInterest.toIndianRupees(),
                InterestPurple, Modifier.weight(1f))
            // The month count is the number of amortisation rows, so an empty list shows 0.
            SummaryStat(t("Months", "महीने", "Mahine"), rows.size.toString(),
                MaterialTheme.colorScheme.onSurface, Modifier.weight(0.6f))
        }
    }
}

/**
 * One labelled figure: a small muted label above a bold value in the given colour, sized by the
 * caller's modifier.
 */
@Composable
private fun SummaryStat(label: String, value: String, color: androidx.compose.ui.graphics.Color, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, color = color, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall)
    }
}
