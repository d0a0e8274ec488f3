package com.torvotor.ujkhataapp.presentation.calculator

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

/**
 * Flat outlined card. Zero elevation casts no shadow, so the one-dp outline border alone marks its
 * edge against the background.
 */
@Composable
private fun LoanSummaryCard(
    totalPayable:  Double,
    rows:          List<AmortisationRow>,
    principal:     Double,
    totalInterest: Double,
) {
    Card(
        modifier  = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border    = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // All four values are passed through unchanged; this card only supplies the framing.
        LoanSummaryCardContent(
            totalPayable  = totalPayable,
            rows          = rows,
            principal     = principal,
            totalInterest = totalInterest,
        )
    }
}
