/*
 * Renders the invoice detail pieces and a full bill preview. InvoiceSummaryCard only forwards to
 * InvoiceLinesAndTotals, and BillPreviewDialog reuses that same body, so item lines and price
 * breakdown look the same in both places. InvoicePaymentsCard and the dialog both finish with
 * Received and Due rows built from MoneyRow and rs. The cards take totals from their caller, but
 * the dialog works out its own with ShopCalculator.totals. It loads the shop header from
 * ShopDetails.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.theme.UnpaidRed
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.InvoiceTotals
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.ShopDetails
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.PaymentMode

/** The bill's lines and price breakdown. */
@Composable
internal fun ColumnScope.InvoiceSummaryCard(invoice: Invoice, totals: InvoiceTotals) =
    InvoiceLinesAndTotals(invoice, totals)

/** Payments taken on the bill, newest first; tapping one hands it to [onRemove]. */
@Composable
internal fun ColumnScope.InvoicePaymentsCard(
    invoice: Invoice,
    totals: InvoiceTotals,
    onRemove: (InvoicePayment) -> Unit,
) {
    Text(t("Payments", "पेमेंट", "Payment"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    // When there are no payments, this message is the only entry, but the divider and the Received
    // and Due rows below still show.
    if (invoice.payments.isEmpty()) Text(
        t("No payment yet.", "अभी कोई पेमेंट नहीं।", "Abhi koi payment nahi."),
        Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // sortedWith returns a new sorted list, so invoice.payments itself keeps its stored order.
    invoice.payments.sortedWith(InvoicePaymentTimeDescending()).forEach { p ->
        Row(
            Modifier.fillMaxWidth().clickable { onRemove(p) }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp), tint = PaidGreen)
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the mode, date and note column all the width the amount leaves,
            // which keeps the amount at the row's end.
            Column(Modifier.weight(1f)) {
                Text("${PaymentMode.label(p.mode)} · ${DateFormatter.dateOnly(p.time)}", fontWeight = FontWeight.SemiBold)
                // A blank or whitespace-only note adds no second line.
                if (p.note.isNotBlank()) Text(
                    p.note,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(rs(p.amount), color = PaidGreen, fontWeight = FontWeight.Bold)
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
    MoneyRow(t("Received", "मिला", "Mila"), rs(totals.paid), color = PaidGreen)
    // Due is clamped at zero, so an overpaid bill with due −200.0 shows rs(0.0). The colour comes
    // from totals.isPaid, not from the clamped value.
    MoneyRow(
        t("Due", "बाकी", "Baaki"), rs(totals.due.coerceAtLeast(0.0)),
        color = if (totals.isPaid) PaidGreen else UnpaidRed, bold = true,
    )
}

/** The bill as it will read: shop, document title, customer, lines and totals. */
@Composable
fun BillPreviewDialog(invoice: Invoice, onClose: () -> Unit, onShare: (() -> Unit)? = null) {
    val context = LocalContext.current
    // remember has no keys, so shop details load once while the dialog stays composed. Edits made
    // elsewhere in the meantime do not show.
    val shop = remember { ShopDetails.load(context) }
    // Not remembered, so the totals are worked out again on every recomposition from the invoice
    // passed in.
    val totals = ShopCalculator.totals(invoice)
    // Turning off the platform width lets the Surface span the screen, less its 16.dp padding.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(20.dp)) {
                // The 520.dp cap and vertical scroll let a long bill scroll inside the dialog
                // while the buttons below stay in view.
                Column(
                    Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        shop.name.ifBlank { t("Your shop", "आपकी दुकान", "Aapki dukaan") },
                        Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
                    )
                    // A blank GSTIN becomes "" through orEmpty and is then filtered out along with
                    // any blank address or phone. A GSTIN "X" shows as "GSTIN X".
                    listOf(shop.address, shop.phone, shop.gstin.takeIf { it.isNotBlank() }?.let { "GSTIN $it" }.orEmpty())
                        .filter { it.isNotBlank() }
                        .forEach {
                            Text(
                                it, Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        when {
                            // Branch order matters. An estimate reads ESTIMATE even when
                            // gstPercent is 3, and only non-estimates are split by GST into tax
                            // invoice or bill of supply.
                            invoice.isEstimate -> t("ESTIMATE", "अनुमान", "ESTIMATE")
                            invoice.gstPercent > 0 -> t("TAX INVOICE", "टैक्स इनवॉइस", "TAX INVOICE")
                            else -> t("BILL OF SUPPLY", "बिल ऑफ़ सप्लाई", "BILL OF SUPPLY")
                        },
                        Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                        color = Brand500, fontWeight = FontWeight.Black,
                    )
                    HorizontalDivider(Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outlineVariant)
                    Row {
                        Column(Modifier.weight(1f)) {
                            // A blank customer name falls back to the walk-in label, so the block
                            // never starts empty.
                            Text(
                                invoice.customerName.ifBlank { t("Walk-in customer", "बिना नाम ग्राहक", "Bina naam grahak") },
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Phone, address and GSTIN each get a line only when not blank.
                            listOf(invoice.customerPhone, invoice.customerAddress, invoice.customerGstin)
                                .filter { it.isNotBlank() }
                                .forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // An unsaved bill has no number yet.
                            if (invoice.number > 0) Text(invoice.displayNumber, fontWeight = FontWeight.SemiBold)
                            // A time of 0 or less has not been set, so today's date is shown in
                            // its place.
                            Text(
                                DateFormatter.dateOnly(invoice.time.takeIf { it > 0 } ?: System.currentTimeMillis()),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outlineVariant)
                    InvoiceLinesAndTotals(invoice, totals)
                    // Received and Due appear only on a real bill that has some payment. Unlike
                    // the payments card, Due is not bold here.
                    if (!invoice.isEstimate && totals.paid > 0) {
                        MoneyRow(t("Received", "मिला", "Mila"), rs(totals.paid), color = PaidGreen)
                        MoneyRow(
                            t("Due", "बाकी", "Baaki"), rs(totals.due.coerceAtLeast(0.0)),
                            color = if (totals.isPaid) PaidGreen else UnpaidRed,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClose, Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                        Text(t("Close", "बंद करें", "Band karein"))
                    }
                    // With no onShare, Close is the only weighted child and takes the whole row.
                    if (onShare != null) Button(
                        onShare, Modifier.weight(1f), shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Brand500),
                    ) {
                        Icon(Icons.Default.Share, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(t("Share", "भेजें", "Bhejein"), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
