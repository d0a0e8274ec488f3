/*
 * Draws the Items card of the bill editor: one row per line, a Scan button, and Stock and Custom
 * buttons. It keeps no state of its own. A row tap sets editingLine to that row's index, Custom
 * sets it to -1, and Stock sets picking to true. The caller watches those states to open its line
 * and stock sheets, while removals go straight into draft through update.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.core.theme.Brand50
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Brand700
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice

/**
 * Extension on ColumnScope so the rows and buttons stack inside the caller's column; every edit is
 * made by writing to the three passed states.
 */
@Composable
fun ColumnScope.BillEditorItemsSection(
    invoice: Invoice,
    scan: () -> Unit,
    editingLine: MutableState<Int?>,
    draft: MutableState<Invoice?>,
    picking: MutableState<Boolean>,
) {
    // Only a hint; the scan, stock and custom buttons below still show, so the first line can be
    // added.
    if (invoice.lines.isEmpty()) Text(
        text = t(
            "No items yet. Pick from stock or type one in.",
            "\u0905\u092d\u0940 \u0915\u094b\u0908 \u0917\u0939\u0928\u093e \u0928\u0939\u0940\u0902\u0964 \u0938\u094d\u091f\u0949\u0915 \u0938\u0947 \u091a\u0941\u0928\u0947\u0902 \u092f\u093e \u0916\u0941\u0926 \u0932\u093f\u0916\u0947\u0902\u0964",
            "Abhi koi item nahi. Stock se chunein ya khud likhein."
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
    invoice.lines.forEachIndexed { i, line ->
        LineRow(
            line = line,
            onClick = { editingLine.value = i },
            onRemove = { update(invoice, draft) { it.copy(lines = it.lines.filterIndexed { idx, _ -> idx != i }) } })
    }
    // Keeps a fixed gap between the last line row (or the empty hint) and the Scan button.
    Spacer(Modifier.height(8.dp))
    // Runs the caller's scan callback unchanged. Whatever the scan finds, and any error, is
    // handled there and not in this section.
    Button(
        onClick = scan,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Brand500,
            contentColor = Color.White
        )
    ) {
        // Text only, with no icon, unlike the two buttons below.
        Text(
            text = t(
                "Scan barcode to add",
                "\u092c\u093e\u0930\u0915\u094b\u0921 \u0938\u094d\u0915\u0948\u0928 \u0915\u0930\u0947\u0902",
                "Barcode scan karein"
            )
        )
    }
    // Same 8.dp gap as above the Scan button, so the three buttons are evenly spaced.
    Spacer(Modifier.height(8.dp))
    // The Stock button only raises picking, and the Custom button only sets editingLine. Neither
    // changes the invoice until the sheet the caller opens is saved.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) on both buttons splits the row's width evenly after the 10.dp gap.
        FilledTonalButton(
            onClick = { picking.value = true },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = Brand50,
                contentColor = Brand700
            )
        ) {
            // contentDescription is null because the Text next to it already names the action.
            Icon(
                Icons.AutoMirrored.Filled.List,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            // Space between the icon and its label.
            Spacer(Modifier.width(6.dp))
            // Opens the caller's stock picker by setting picking to true.
            Text(text = t("Stock", "\u0938\u094d\u091f\u0949\u0915", "Stock"))
        }
        // -1 is never a valid line index. The caller's getOrNull finds nothing, opens a blank
        // line, and appends it on save instead of replacing one.
        OutlinedButton(
            onClick = { editingLine.value = -1 },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(14.dp)
        ) {
            // Decorative icon; the label carries the meaning.
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            // Same spacing as the Stock button so both rows look alike.
            Spacer(Modifier.width(6.dp))
            // Label for adding a line typed in by hand.
            Text(text = t("Custom", "\u0905\u0928\u094d\u092f", "Custom"))
        }
    }
}
