/*
 * Renders the customer section of the bill editor: a name field with past-customer suggestions, a
 * phone field, and address and GSTIN fields shown only when expanded. Each edit calls update with
 * the invoice given to the constructor, the draft state and a lambda that copies the invoice with
 * one or more fields changed. The expanded flag is a MutableState shared with AddressToggleLabel,
 * so the button text and the visibility of the extra fields both follow the same value.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.Invoice

/**
 * The customer-details card's field stack: the customer-name field and the phone
 * field always, followed by a two-state disclosure button that reveals the
 * [Invoice.customerAddress] and [Invoice.customerGstin] fields only on expansion.
 */
internal class CustomerFields(private val invoice: Invoice, private val model: ShopViewModel, private val draft: MutableState<Invoice?>, private val showMoreCustomer: MutableState<Boolean>) { @Composable
/**
 * As a ColumnScope extension inside the class, this needs both the instance and a Column scope to
 * call, for example by applying the instance inside a Column.
 */
fun ColumnScope.invoke() {
    // Callbacks are remembered with invoice as key, so a new lambda is built whenever the invoice
    // instance changes and never captures an older invoice. Picking a suggestion writes name,
    // phone and address in a single copy.
    CustomerNameField(
        value = invoice.customerName,
        pastNames = model.pastCustomers(),
        onNameChange = remember(invoice) { { v: String -> update(invoice, draft) { it.copy(customerName = v) } } },
        onNameAndNumberChange = remember(invoice) {
            { (name, phone, address): Triple<String, String, String> ->
                update(invoice, draft) { it.copy(customerName = name, customerPhone = phone, customerAddress = address) }
            }
        },
    )
    Spacer(Modifier.height(10.dp))
    // Only digits and '+' are kept, so typing "+91 98-765" stores "+9198765".
    ShopField(
        value = invoice.customerPhone,
        onValueChange = remember(invoice) { { v: String -> update(invoice, draft) { it.copy(customerPhone = v.filter { c -> c.isDigit() || c == '+' }) } } },
        label = t("Phone", "फ़ोन", "Phone"),
        leadingIcon = Icons.Default.Phone,
        keyboardType = KeyboardType.Phone,
    )
    // Address + GSTIN sit behind a toggle.
    TextButton(onClick = remember { { showMoreCustomer.value = !showMoreCustomer.value } }) {
        // The apply block supplies the instance as dispatch receiver, while the TextButton content
        // lambda supplies the RowScope that the label's invoke needs.
        AddressToggleLabel(showMoreCustomer).apply { invoke() }
    }
    // Collapsing only hides these fields; any address or GSTIN already stored on the invoice stays
    // in it.
    if (showMoreCustomer.value) {
        // The address is stored exactly as typed, with no filtering or length limit.
        ShopField(invoice.customerAddress, remember(invoice) { { v: String -> update(invoice, draft) { it.copy(customerAddress = v) } } }, t("Address", "पता", "Pata"), leadingIcon = Icons.Default.Home)
        Spacer(Modifier.height(10.dp))
        // Text is uppercased and then cut to 15 characters, so "ab12cd34ef56gh78" (16 characters)
        // is stored as "AB12CD34EF56GH7".
        ShopField(
            value = invoice.customerGstin,
            onValueChange = remember(invoice) { { v: String -> update(invoice, draft) { it.copy(customerGstin = v.uppercase().take(15)) } } },
            label = t("Customer GSTIN (business buyers)", "ग्राहक GSTIN (व्यापारी)", "Grahak GSTIN (vyapari)"),
            leadingIcon = Icons.Default.Business,
        )
    }
} }

/**
 * The customer-name field. While the typed text matches past customers, up to five of them are
 * listed under it; picking one fills name, phone and address at once.
 */
@Composable
internal fun CustomerNameField(
    value: String,
    pastNames: List<Triple<String, String, String>>,
    onNameChange: (String) -> Unit,
    onNameAndNumberChange: (Triple<String, String, String>) -> Unit,
) {
    ShopField(
        value = value,
        onValueChange = onNameChange,
        label = t("Customer name", "ग्राहक का नाम", "Grahak ka naam"),
        leadingIcon = Icons.Default.Person,
    )
    // Trimming means surrounding spaces don't affect matching, and a value of only whitespace
    // shows no suggestions.
    val query = value.trim()
    // The match is a case-insensitive substring test that leaves out an exact match. For example,
    // "ram" lists "Ram Kumar" and "Shriram" but not "Ram", so the list empties once the name
    // equals a past customer. The first five in pastCustomers order are kept, and duplicates are
    // not removed.
    val matches = if (query.isEmpty()) emptyList() else pastNames
        .filter { it.first.contains(query, ignoreCase = true) && !it.first.equals(query, ignoreCase = true) }
        .take(5)
    // Each row is clickable and hands the whole triple on, including the address that the row does
    // not display.
    matches.forEach { past ->
        Row(
            Modifier.fillMaxWidth().clickable { onNameAndNumberChange(past) }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null content description makes the icon decorative for accessibility services.
            Icon(Icons.Default.History, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(10.dp))
            // The weight lets the name take the remaining width, which pushes the phone to the
            // row's end.
            Text(past.first, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // The phone number is shown only when it is not blank.
            if (past.second.isNotBlank()) Text(
                past.second,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
