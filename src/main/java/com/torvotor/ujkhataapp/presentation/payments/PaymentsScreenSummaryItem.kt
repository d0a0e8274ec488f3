/*
 * Wraps the loan summary in a flat, outlined, rounded card across the full width, passing every
 * figure unchanged to PaymentsScreenSummaryContent.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.utils.LoanBalance

@Composable
internal fun PaymentsScreenSummaryItem(
    remaining: Double,
    totalOwed: Double,
    totalPaid: Double,
    principal: Double,
    interest: Double,
    balance: LoanBalance?
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // balance may be null; it is forwarded as is.
        PaymentsScreenSummaryContent(remaining, totalOwed, totalPaid, principal, interest, balance)
    }
}
