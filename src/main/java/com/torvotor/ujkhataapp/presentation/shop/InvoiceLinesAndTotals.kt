/*
 * Renders an invoice's item lines and its money breakdown inside the caller's Column. Per-line
 * figures come from ShopCalculator, and the summary rows come from the precomputed InvoiceTotals.
 * Each line shows its description, a metadata line, and a gold + making (+ stones) breakdown, with
 * the line amount on the right. The summary lists items, optional discount and GST, old-gold
 * deductions, round-off, the grand total and any notes.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.theme.Brand600
import com.torvotor.ujkhataapp.core.theme.PaidGreen
import com.torvotor.ujkhataapp.core.utils.InvoiceTotals
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.JewelleryOptions

/**
 * Card body of the invoice detail — item lines, price breakdown, notes.
 */
@Composable
internal fun ColumnScope.InvoiceLinesAndTotals(
    inv: Invoice,
    tot: InvoiceTotals,
) {
    Text(t("Items", "गहने", "Item"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    inv.lines.forEach { l ->
        Spacer(Modifier.height(8.dp))
        Row {
            Column(Modifier.weight(1f)) {
                Text(l.description, fontWeight = FontWeight.SemiBold)
                // A blank tag number or HUID becomes null through takeIf, and listOfNotNull drops
                // it. With only purity and weight present, the text has two parts and one " · ".
                Text(
                    listOfNotNull(
                        l.tagNo.takeIf { it.isNotBlank() },
                        JewelleryOptions.label(l.purity),
                        grams(l.netWeight),
                        l.huid.takeIf { it.isNotBlank() }?.let { "HUID $it" },
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Stones are appended only when stoneCharges is above zero; otherwise the text
                // ends after the making amount.
                Text(
                    t("Gold ", "सोना ", "Sona ") + rs(ShopCalculator.metalValue(l)) +
                        t(" + making ", " + मेकिंग ", " + making ") + rs(ShopCalculator.making(l)) +
                        if (l.stoneCharges > 0) t(" + stones ", " + नग ", " + stone ") + rs(l.stoneCharges) else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The amount comes from ShopCalculator.lineAmount, not from adding up the parts shown
            // to its left.
            Text(rs(ShopCalculator.lineAmount(l)), fontWeight = FontWeight.Bold)
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.outlineVariant)
    MoneyRow(t("Items", "गहने", "Item"), rs(tot.itemsTotal))
    // Discount and GST rows appear only when positive, and the discount gets a minus sign in front
    // of its formatted amount.
    if (tot.discount > 0) MoneyRow(t("Discount", "छूट", "Chhoot"), "− ${rs(tot.discount)}")
    if (tot.gst > 0) MoneyRow("GST ${field(inv.gstPercent)}% (CGST + SGST)", rs(tot.gst))
    // Each old-gold entry gets its own green deduction row, valued by ShopCalculator.oldGoldValue
    // rather than taken from tot.
    inv.oldGold.forEach { og ->
        MoneyRow(
            t("Old ", "पुराना ", "Purana ") + JewelleryOptions.label(og.purity) + " " + grams(og.weight),
            "− ${rs(ShopCalculator.oldGoldValue(og))}", color = PaidGreen,
        )
    }
    // The check is != 0.0, so a negative adjustment also shows, and its sign is left to rs.
    if (tot.roundOff != 0.0) MoneyRow(t("Round off", "राउंड ऑफ़", "Round off"), rs(tot.roundOff))
    MoneyRow(
        t("Grand total", "कुल रकम", "Kul rakam"), rs(tot.grandTotal),
        bold = true, color = Brand600,
    )
    if (inv.notes.isNotBlank()) {
        Text(
            t("Note: ", "नोट: ", "Note: ") + inv.notes,
            Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
