/*
 * Renders the body of one customer's dues card inside a caller-supplied column. A summary row
 * always shows an avatar initial, the name, a details line and the total due. When isOpen is true,
 * it adds one clickable row per bill and an action row below them. The caller owns the receiving
 * state; this code only hands it to receivePaymentClick, along with the due. Navigation, payment
 * and calling are delegated to billClick, receivePaymentClick and callCustomerClick.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Neutral400
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.theme.Warning
import com.torvotor.ujkhataapp.core.utils.CustomerDue
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.presentation.common.PersonAvatar

// Card body for one customer's dues: a summary row, plus the bill list and actions when expanded.
@Composable
internal fun ColumnScope.UdhaarCardBody(
    isOpen: Boolean,
    due: CustomerDue,
    days: Long,
    navController: NavController,
    context: Context,
    receiving: MutableState<CustomerDue?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Trimming first keeps leading spaces from producing a blank initial, so "  ravi" gives
        // "R". An empty or all-space name yields an empty string, which the next line replaces
        // with "?".
        val initial = due.name.trim().take(1).uppercase()
        PersonAvatar("", initials = if (initial.isBlank()) "?" else initial, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // The weight makes this column take all width left over after the avatar and total, so a
        // long name is ellipsized instead of pushing the amount off the row.
        Column(Modifier.weight(1f)) {
            Text(
                due.name.ifBlank { t("Walk-in customer", "बिना नाम ग्राहक", "Bina naam grahak") },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull drops the phone when it is blank, so the line reads "3 bills · oldest
            // 12 days" with no leading separator. The warning colour applies only when days is
            // strictly above 30: 31 days shows it and 30 does not.
            Text(
                listOfNotNull(
                    due.phone.takeIf { it.isNotBlank() },
                    t("${due.bills.size} bills", "${due.bills.size} बिल", "${due.bills.size} bill"),
                    t("oldest $days days", "सबसे पुराना $days दिन", "sabse purana $days din"),
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = if (days > 30) Warning else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        Text(rs(due.total), color = UnpaidRed, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
    }
    // The divider, bill rows and buttons are composed only while the card is open; a closed card
    // shows just the summary row.
    if (isOpen) {
        HorizontalDivider(Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outlineVariant)
        // Rows follow the order of due.bills. An empty list produces no rows, but the action
        // buttons are still shown.
        due.bills.forEach { bill ->
            Row(
                Modifier.fillMaxWidth().clickable(onClick = billClick(navController, bill)).padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.ReceiptLong, null, Modifier.size(18.dp), tint = Brand500)
                Spacer(Modifier.width(8.dp))
                // This weighted text fills the middle of the row, which keeps each bill's amount
                // and chevron aligned at the right edge.
                Text("${bill.invoice.displayNumber} · ${DateFormatter.dayMonth(bill.invoice.time)}", Modifier.weight(1f))
                Text(rs(bill.due), color = UnpaidRed, fontWeight = FontWeight.SemiBold)
                Icon(Icons.Default.ChevronRight, null, tint = Neutral400)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // receivePaymentClick receives both the due and the shared receiving state, so the
            // caller can react when that state changes.
            Button(
                receivePaymentClick(due, receiving),
                Modifier.weight(1f), shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PaidGreen),
            ) { receiveButtonText() }
            // With a blank phone the call button is omitted, and the weighted receive button then
            // spans the whole row.
            if (due.phone.isNotBlank()) {
                OutlinedButton(
                    callCustomerClick(context, due), Modifier.weight(1f), shape = RoundedCornerShape(14.dp),
                ) { callButtonText() }
            }
        }
    }
}
