/*
 * Lays out the loan (sub-entry) screen's card bodies from values and callbacks the caller has
 * already worked out, holding no state of its own. SubEntryCardContent stacks an info block, whose
 * opacity the caller sets, over an action row that always draws at full opacity and passes each
 * tap straight to its callback. Figure and SummaryHalf are private helpers that give the amounts a
 * shared look. SubEntrySummaryContent splits the totals into an outstanding half and a received
 * half, and the last three composables supply the paid-loans header and the add-loan button's text
 * and icon.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.InterestPurple
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.LoanBalance
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.common.SectionHeader

/**
 * Body of [SubEntryCard]: the loan's amount, date, rate and compounding, its interest, paid and
 * outstanding figures, and the payments / paid-toggle / edit / delete actions.
 */
@Composable
fun SubEntryCardContent(
    cross: Boolean,
    subEntry: SubEntry,
    hasPayments: Boolean,
    outstanding: Double,
    totalDue: Double,
    titleDeco: TextDecoration,
    totalPaid: Double,
    b: LoanBalance,
    contentAlpha: Float,
    durationStr: String,
    compoundingLabel: String,
    balance: Double,
    onAction: () -> Unit,
    onEdit: () -> Unit,
    onCrossToggle: () -> Unit,
    onDelete: () -> Unit
) {
    // A whole-number rate drops its trailing ".0", so 2.0 shows as "2% / month" while 1.5 stays
    // "1.5% / month".
    val rate = subEntry.interestRate.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
    Column(Modifier.padding(14.dp)) {
        // The alpha covers only this inner column, so dimming the loan's details never fades the
        // action buttons below it.
        Column(Modifier.alpha(contentAlpha)) {
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) gives the amount and date whatever width the rate column leaves over,
                // so the rate stays pinned to the end.
                Column(Modifier.weight(1f)) {
                    Text(
                        subEntry.amount.toIndianRupees(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        textDecoration = titleDeco
                    )
                    Text(
                        "${DateFormatter.dateOnly(subEntry.time)} · $durationStr",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        t("$rate% / month", "$rate% / महीना", "$rate% / mahina"),
                        style = MaterialTheme.typography.labelLarge,
                        color = Brand500
                    )
                    Text(
                        compoundingLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Interest and Total always show, Paid only when hasPayments, and Due only when the
            // loan is not crossed. Each figure has weight 1f, so the row splits evenly into two to
            // four columns. For example, a crossed loan with payments gets three: Interest, Total
            // and Paid.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The Interest column shows the balance argument, not a value taken from b.
                Figure(t("Interest", "ब्याज", "Byaj"), balance, InterestPurple, Modifier.weight(1f))
                Figure(t("Total", "कुल", "Kul"), totalDue, MaterialTheme.colorScheme.onSurface, Modifier.weight(1f))
                if (hasPayments) {
                    Figure(t("Paid", "जमा", "Jama"), totalPaid, PaidGreen, Modifier.weight(1f))
                }
                if (!cross) {
                    Figure(t("Due", "बकाया", "Baaki"), outstanding, UnpaidRed, Modifier.weight(1f))
                }
            }
            // The principal and interest split comes from b and shows only for an open loan that
            // has payments, which is the case where the Due figure above is a mix of both.
            if (!cross && hasPayments) {
                Text(
                    t(
                        "Principal ${b.principalOutstanding.toIndianRupees()} + interest ${b.interestOutstanding.toIndianRupees()} left",
                        "मूलधन ${b.principalOutstanding.toIndianRupees()} + ब्याज ${b.interestOutstanding.toIndianRupees()} बाकी",
                        "Mooldhan ${b.principalOutstanding.toIndianRupees()} + byaj ${b.interestOutstanding.toIndianRupees()} baaki"
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Blank or all-space notes add no line at all, so no empty gap appears.
            if (subEntry.notes.isNotBlank()) {
                Text(
                    subEntry.notes,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The divider and action row sit outside the alpha column on purpose, so they look the
        // same for open and crossed loans.
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Payments is offered even when hasPayments is false, so the first payment can be
            // added from here.
            TextButton(onClick = onAction) {
                Icon(Icons.Outlined.Payments, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(t("Payments", "जमा", "Jama"))
            }
            OutlinedButton(onClick = onCrossToggle) {
                // SubEntryCardButtonContent(cross) yields the button's content, which is invoked
                // with this OutlinedButton's RowScope as receiver, so its label can follow the
                // crossed state.
                SubEntryCardButtonContent(cross)(this)
            }
            // This weighted spacer takes up the free width, pushing edit and delete to the far end
            // of the row.
            Spacer(Modifier.weight(1f))
            // Edit and delete are icon-only, so their icons carry a localized content description.
            // The Payments icon above passes null because its text label sits beside it.
            IconButton(onClick = onEdit) {
                Icon(Icons.Outlined.Edit, t("Edit", "बदलें", "Badlein"))
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, t("Delete", "हटाएँ", "Hatayein"), tint = UnpaidRed)
            }
        }
    }
}

@Composable
private fun Figure(label: String, amount: Double, color: Color, modifier: Modifier) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(amount.toIndianRupees(), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = color)
    }
}

/**
 * Body of [SubEntrySummaryCard]: what is still outstanding on open loans, and what has been
 * received (closed loans plus payments on open ones).
 */
@Composable
fun SubEntrySummaryContent(
    totalOutPrincipal: Double,
    totalOutInterest: Double,
    totalInPrincipal: Double,
    totalInInterest: Double
) {
    // Both halves have weight 1f, so outstanding and received each take half the card's width.
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        SummaryHalf(
            t("OUTSTANDING", "बकाया", "BAAKI"), totalOutPrincipal, totalOutInterest, UnpaidRed, Modifier.weight(1f)
        )
        SummaryHalf(
            t("RECEIVED", "मिला", "MILA"), totalInPrincipal, totalInInterest, PaidGreen, Modifier.weight(1f)
        )
    }
}

@Composable
private fun SummaryHalf(heading: String, principal: Double, interest: Double, color: Color, modifier: Modifier) {
    Column(modifier) {
        Text(heading, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The headline is principal plus interest. For example, 10000 principal and 1500 interest
        // give 11500, formatted by toIndianRupees, with the two parts listed underneath.
        Text(
            (principal + interest).toIndianRupees(),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = color
        )
        Text(
            t("Principal ${principal.toIndianRupees()}", "मूलधन ${principal.toIndianRupees()}", "Mooldhan ${principal.toIndianRupees()}"),
            style = MaterialTheme.typography.bodySmall
        )
        // Only the interest line takes the interest colour; the principal line keeps the default
        // text colour.
        Text(
            t("Interest ${interest.toIndianRupees()}", "ब्याज ${interest.toIndianRupees()}", "Byaj ${interest.toIndianRupees()}"),
            style = MaterialTheme.typography.bodySmall,
            color = InterestPurple
        )
    }
}

/** Header above the crossed (fully paid) loans. */
@Composable
fun ClosedSectionHeader() {
    // The heading is localized like the rest of the screen, using the three-way t selection.
    SectionHeader(t("PAID LOANS", "चुकता कर्ज़", "CHUKTA KARZ"))
}

/** Text of the add-loan floating button. */
@Composable
fun AddEntryLabel() {
    Text(t("Add Loan", "कर्ज़ जोड़ें", "Karz jodein"))
}

/** Icon of the add-loan floating button. */
@Composable
fun AddEntryIcon() {
    Icon(Icons.Default.Add, contentDescription = null)
}
