/*
 * Provides the display pieces of the payments screen. PaymentCard draws one recorded payment and
 * passes delete taps to its caller. PaymentsScreenSummaryContent lays out already-computed totals
 * as label and amount rows through SummaryLine. Nothing here calculates money; every figure
 * arrives ready and is only formatted with toIndianRupees.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.InterestPurple
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.LoanBalance
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.Payment

/** One repayment row: amount, date and time, note, and a delete button. */
@Composable
fun PaymentCard(payment: Payment, onDelete: () -> Unit) {
    // The card is flat, with zero elevation, and is set apart from the background by a one-dp
    // outline border.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // There is no end padding because the trailing IconButton sits at the right edge.
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Payments, contentDescription = null, tint = PaidGreen)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left over, which keeps the delete
            // button pinned to the right even with a long note.
            Column(Modifier.weight(1f)) {
                Text(
                    payment.amount.toIndianRupees(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = PaidGreen
                )
                // The payment's stored time is shown through DateFormatter.full under the amount.
                Text(
                    DateFormatter.full(payment.time),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // A note that is empty or only whitespace is left out, so no blank line is drawn.
                if (payment.note.isNotBlank()) {
                    Text(payment.note, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The card deletes nothing itself; it only calls onDelete, and any confirmation is up
            // to the caller.
            IconButton(onClick = onDelete) {
                // The delete icon carries a localised content description, unlike the decorative
                // payments icon.
                Icon(Icons.Outlined.Delete, t("Delete", "हटाएँ", "Hatayein"), tint = UnpaidRed)
            }
        }
    }
}

/**
 * Body of the payments summary card: the amount still to pay, then the loan's principal,
 * interest, total owed and total paid. With a balance, the paid and outstanding amounts are also
 * split into principal and interest.
 */
@Composable
fun PaymentsScreenSummaryContent(
    remaining: Double,
    totalOwed: Double,
    totalPaid: Double,
    principal: Double,
    interest: Double,
    balance: LoanBalance?
) {
    Column(Modifier.padding(16.dp)) {
        Text(
            t("REMAINING", "बाकी", "BAAKI"),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Only balances above 0.01 are shown in red. For example, 0.004 left over from rounding is
        // treated as settled and shown in green.
        Text(
            remaining.toIndianRupees(),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = if (remaining > 0.01) UnpaidRed else PaidGreen
        )
        HorizontalDivider(Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outlineVariant)
        // The four top rows always show, in this order: principal, interest, total owed, paid.
        SummaryLine(t("Principal", "मूलधन", "Mooldhan"), principal)
        SummaryLine(t("Interest", "ब्याज", "Byaj"), interest, InterestPurple)
        SummaryLine(t("Total owed", "कुल देना", "Kul dena"), totalOwed)
        SummaryLine(t("Paid", "जमा", "Jama"), totalPaid, PaidGreen)
        // The paid and outstanding split is drawn only when a LoanBalance is given; a null balance
        // leaves just the four rows above.
        balance?.let { b ->
            HorizontalDivider(Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outlineVariant)
            SummaryLine(t("Interest paid", "ब्याज जमा", "Byaj jama"), b.interestPaid)
            SummaryLine(t("Principal paid", "मूलधन जमा", "Mooldhan jama"), b.principalPaid)
            SummaryLine(t("Interest due", "बाकी ब्याज", "Baaki byaj"), b.interestOutstanding, InterestPurple)
            SummaryLine(t("Principal due", "बाकी मूलधन", "Baaki mooldhan"), b.principalOutstanding, UnpaidRed)
        }
    }
}

/**
 * The label takes the free width and the amount sits at the right. Color.Unspecified lets the
 * amount fall back to the text style's colour.
 */
@Composable
private fun SummaryLine(label: String, amount: Double, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(amount.toIndianRupees(), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = color)
    }
}
