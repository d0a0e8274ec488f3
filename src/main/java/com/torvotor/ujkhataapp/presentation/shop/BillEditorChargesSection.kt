/*
 * Renders the charges part of a bill editor inside a column: discount and GST inputs, a GST hint,
 * and, for bills that are not estimates, a payment block, followed by a notes field. Discount,
 * GST, amount received and payment mode are text held in MutableState objects owned by the caller,
 * which this code writes through delegated variables. Notes instead go through the update callback
 * as a copied invoice. The "Full" button reads totals from withCharges rather than invoice, so its
 * amount reflects whatever charges the caller has applied to that invoice.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.ShopGst
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.PaymentMode

import kotlin.ranges.coerceAtLeast

/**
 * Declared on ColumnScope so its children stack directly in the caller's column; FlowRow below is
 * why the experimental layout opt-in is needed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.BillEditorChargesSection(
    invoice: Invoice,
    discountState: MutableState<String>,
    gstState: MutableState<String>,
    withCharges: Invoice,
    payNowState: MutableState<String>,
    payModeState: MutableState<String>,
    update: ((Invoice) -> Invoice) -> Unit,
) {
    // The fields read and write the editor's state directly.
    var discount by discountState
    var gst by gstState
    var payNow by payNowState
    var payMode by payModeState

    // ---- Discount & GST ----
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both fields take weight 1f, so they split the row's width equally whatever their
        // contents.
        ShopField(
            value = discount,
            onValueChange = { discount = it },
            label = t("Discount", "छूट", "Chhoot"),
            prefix = "₹ ",
            numeric = true,
            modifier = Modifier.weight(1f),
        )
        ShopField(
            value = gst,
            onValueChange = { gst = it },
            label = t("GST", "GST", "GST"),
            suffix = "%",
            numeric = true,
            modifier = Modifier.weight(1f),
        )
    }
    // When ShopGst.registered is false the hint explains the 0 default; in any other case it shows
    // the 3% jewellery rate split into CGST and SGST.
    Text(
        when (ShopGst.registered) {
            false -> t(
                "Your shop bills without GST, so this starts at 0." +
                        " Change it in the menu → GST billing.",
                "आपकी दुकान बिना GST बिल बनाती है, इसलिए यह 0 है।" +
                        " मेन्यू → GST बिल में बदलें।",
                "Aapki dukaan bina GST bill banati hai, isliye yeh 0 hai." +
                        " Menu → GST bill mein badlein.",
            )
            else -> t(
                "Jewellery GST is 3% (1.5% CGST + 1.5% SGST)." +
                        " Put 0 for a bill without GST.",
                "गहनों पर GST 3% है (1.5% CGST + 1.5% SGST)।" +
                        " बिना GST के बिल के लिए 0 लिखें।",
                "Gehno par GST 3% hai (1.5% CGST + 1.5% SGST)." +
                        " Bina GST bill ke liye 0 likhein.",
            )
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp),
    )

    // Estimates skip the whole payment block, so the amount and mode fields are neither shown nor
    // editable for them.
    if (!invoice.isEstimate) {
        // The summary appears only when at least one payment is recorded; payments of 500 and 1200
        // would show rs(1700).
        if (invoice.payments.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                t("Already received: ", "पहले मिला: ", "Pehle mila: ") +
                        rs(invoice.payments.sumOf { it.amount }),
                fontWeight = FontWeight.SemiBold,
                color = PaidGreen,
            )
        }
        FieldLabel(
            t(
                "Money received now",
                "अभी मिला पैसा",
                "Abhi mila paisa",
            )
        )
        // The button fills in the full amount still due, never below zero.
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShopField(
                value = payNow,
                onValueChange = { payNow = it },
                label = t("Amount", "रकम", "Rakam"),
                prefix = "₹ ",
                numeric = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // Totals are recomputed from withCharges on each tap, so later edits to discount or
            // GST count only if the caller has folded them into withCharges. A due of -250, as
            // after overpayment, becomes 0.0 before field turns it into text.
            FilledTonalButton(
                onClick = {
                    payNow = field(
                        ShopCalculator.totals(withCharges)
                            .due.coerceAtLeast(0.0)
                    )
                },
                shape = RoundedCornerShape(12.dp),
            ) { Text(t("Full", "पूरा", "Pura")) }
        }
        Spacer(Modifier.height(8.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The mode is stored as its PaymentMode name, so a stored name outside PaymentMode.all
            // shows no chip as selected.
            PaymentMode.all.forEach { m ->
                FilterChip(
                    selected = payMode == m,
                    onClick = { payMode = m },
                    label = { Text(PaymentMode.label(m)) },
                )
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    // The value comes from invoice.notes, not local state. Each keystroke calls update with a
    // transform that copies the invoice with the new notes, so the typed text shows only once the
    // caller passes back the updated invoice. singleLine is false so notes can span several lines.
    ShopField(
        value = invoice.notes,
        onValueChange = { v -> update { it.copy(notes = v) } },
        label = t(
            "Notes on bill (optional)",
            "बिल पर नोट (ज़रूरी नहीं)",
            "Bill par note (zaroori nahi)",
        ),
        singleLine = false,
    )
}
