/*
 * Draws a tinted summary line with the loan's total interest and total payable, each formatted
 * with toIndianRupees and aligned to the end. It holds no state and computes nothing, and both
 * sums come from the caller.
 */
package com.torvotor.ujkhataapp.presentation.calculator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.InterestPurple
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees

/** Row with the total interest and the total payable amount. */
@Composable
internal fun LoanTotalsRow(totalInterest: Double, totalPayable: Double) {
    // Modifier order matters: the first padding is a margin outside the tint, clip comes before
    // background so the tint gets rounded corners, and the last padding insets the text inside it.
    Row(
        modifier          = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment   = Alignment.Top,
    ) {
        Text(t("Total","कुल","Kul"), modifier = Modifier.weight(0.8f),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.Bold)
        // The four weights add up to 4.3: the label takes 0.8 (about 19%), this empty spacer 1.2
        // (about 28%), interest 1.1 (about 26%) and payable 1.2 (about 28%) of the width.
        Spacer(Modifier.weight(1.2f))
        Text(totalInterest.toIndianRupees(), modifier = Modifier.weight(1.1f),
            style = MaterialTheme.typography.titleSmall,
            color = InterestPurple, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End)
        // Payable uses the same red as the headline total in LoanSummaryCard.
        Text(totalPayable.toIndianRupees(), modifier = Modifier.weight(1.2f),
            style = MaterialTheme.typography.titleSmall,
            color = UnpaidRed, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End)
    }
}
