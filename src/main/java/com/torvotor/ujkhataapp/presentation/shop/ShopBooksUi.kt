/*
 * Shop-book UI helpers that send text to other apps and draw shared pieces of the shop screens.
 * openWhatsApp and shareText build intents, and any error from launching them is discarded. The
 * composables hold no data of their own: they draw values passed in and report edits back through
 * callbacks. Two exceptions keep state. DateField keeps a local flag that shows or hides its
 * picker dialog. GstChoiceDialog reads ShopGst.registered for its current choice and, when an
 * option is tapped, writes it back with ShopGst.set before calling onDismiss.
 */
package com.torvotor.ujkhataapp.presentation.shop

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.ShopGst
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.JewelleryOptions
import com.torvotor.ujkhataapp.presentation.common.IconBadge
import com.torvotor.ujkhataapp.presentation.common.SoftCard

/** Opens WhatsApp with a message to a number (or a contact picker). */
fun openWhatsApp(context: Context, phone: String, message: String) {
    // Keeps only the digits, and a bare 10-digit number gets "91" in front. For example, "98765
    // 43210" becomes "919876543210". Input such as "+91 98765-43210" already has 12 digits and is
    // kept as is, and so is an 11-digit "0…" number.
    val clean = phone.filter { it.isDigit() }.let { if (it.length == 10) "91$it" else it }
    // If no digits are left, the link has no recipient, only the text. The message is URI-encoded
    // so spaces, "&" or "#" in it cannot break the query string.
    val url = if (clean.isBlank()) "https://wa.me/?text=" + Uri.encode(message)
    else "https://wa.me/$clean?text=" + Uri.encode(message)
    // Any error from starting the activity is caught and ignored, so the caller gets no signal
    // when WhatsApp or a browser cannot open the link.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/** Opens the system share sheet with the given text. */
fun shareText(context: Context, title: String, text: String) {
    // Plain-text ACTION_SEND intent. The title is not put into the intent and is used only as the
    // chooser's heading.
    val i = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // Wrapping in createChooser shows the picker on every call, and a launch failure is discarded
    // silently.
    runCatching { context.startActivity(Intent.createChooser(i, title)) }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun PurityChips(value: String, onChange: (String) -> Unit) {
    // FlowRow wraps the chips onto further lines when they do not fit in one row.
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Draws one chip per entry in JewelleryOptions.purities, selected by exact string
        // equality. A value that is not in the list leaves every chip unselected. Tapping a chip
        // only reports it through onChange, so the parent must store it and pass it back in as
        // value.
        JewelleryOptions.purities.forEach { p ->
            FilterChip(selected = value == p, onClick = { onChange(p) }, label = { Text(purityChipLabel(p)) }, colors = shopChipColors())
        }
    }
}

@Composable
fun BookStat(label: String, value: String, sub: String?, icon: ImageVector, tint: Color, modifier: Modifier, onClick: (() -> Unit)? = null) {
    SoftCard(modifier = modifier, onClick = onClick) {
        IconBadge(icon, color = tint, size = 32.dp)
        Spacer(Modifier.height(8.dp))
        Text(
            label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            value, color = tint, fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The third line is drawn only when sub is non-null, so cards with and without it differ
        // in height. An empty string still takes up a line.
        if (sub != null) Text(
            sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Card showing a date; tapping it opens a date picker unless [enabled] is false. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun DateField(
    label: String,
    value: Long,
    onChange: (Long) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
) {
    // Local to this field. The picker dialog exists in the composition only while this is true.
    var open by remember { mutableStateOf(false) }
    if (open) {
        // A value of zero or less counts as unset, so the picker opens on the current time
        // instead. The dialog leaves the composition when it closes, so this state is rebuilt and
        // reads the latest value each time the dialog reopens.
        val state = rememberDatePickerState(initialSelectedDateMillis = value.takeIf { it > 0 } ?: System.currentTimeMillis())
        // OK closes the dialog either way. It calls onChange only when the picker has a selection,
        // so the value stays unchanged if selectedDateMillis is null.
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let(onChange); open = false }) { Text(t("OK", "ठीक है", "Theek hai")) } },
            dismissButton = { TextButton(onClick = { open = false }) { Text(t("Cancel", "रद्द", "Radd")) } },
        ) { DatePicker(state = state) }
    }
    // A disabled card ignores taps, so open never becomes true and the picker cannot appear.
    OutlinedCard(onClick = { open = true }, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(label, color = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            // A value of zero or less shows the shopDash placeholder instead of a formatted date.
            Text(if (value > 0) formatDate(value) else shopDash(), fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun SheetHeader(title: String, onClose: () -> Unit, extra: @Composable RowScope.() -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all leftover width, which pushes the extra content and the
        // close button to the right edge.
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
        extra()
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, t("Close", "बंद करें", "Band karein")) }
    }
}

/**
 * Asks whether the shop's bills carry GST.
 * Drives whether new bills start at 0% or 3% (still switchable per bill).
 * [cancellable] = the dialog can be dismissed.
 */
@Composable
fun GstChoiceDialog(cancellable: Boolean, onDismiss: () -> Unit = {}) {
    // Compared below with == true and == false, so neither option is highlighted unless registered
    // equals one of them exactly.
    val current = ShopGst.registered
    // Choosing an option saves it and calls onDismiss even when cancellable is false, so a pick
    // always closes the dialog.
    fun pick(yes: Boolean) { ShopGst.set(yes); onDismiss() }

    // When not cancellable, dismiss requests from back or an outside tap are ignored and the Close
    // button is not drawn, so picking an option is the only way out.
    AlertDialog(
        onDismissRequest = { if (cancellable) onDismiss() },
        icon = { IconBadge(Icons.Filled.Receipt, Brand500, size = 40.dp) },
        title = { Text(t("Do these sales carry GST?", "क्या इन बिल पर GST है?", "Kya in bill par GST hai?")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    t(
                        "New bills will start with this. You can still change GST on any single bill, and change this choice any time from the menu (your photo, top right).",
                        "नए बिल इसी से बनेंगे। किसी एक बिल पर GST फिर भी बदल सकते हैं, और यह पसंद कभी भी मेन्यू (ऊपर दाएँ आपकी फ़ोटो) से बदल सकते हैं।",
                        "Naye bill isi se banenge. Kisi ek bill par GST phir bhi badal sakte hain, aur yeh choice kabhi bhi menu (upar daayein aapki photo) se badal sakte hain.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Highlighted only when the stored choice is exactly true.
                GstOption(
                    title = t("Yes, with GST", "हाँ, GST के साथ", "Haan, GST ke saath"),
                    sub = t("3% GST (1.5% CGST + 1.5% SGST) on every bill", "हर बिल पर 3% GST (1.5% CGST + 1.5% SGST)", "Har bill par 3% GST (1.5% CGST + 1.5% SGST)"),
                    selected = current == true,
                    onClick = { pick(true) },
                )
                // Highlighted only when the stored choice is exactly false.
                GstOption(
                    title = t("No, without GST", "नहीं, बिना GST", "Nahi, bina GST"),
                    sub = t("Bills are made with 0% GST", "बिल 0% GST पर बनेंगे", "Bill 0% GST par banenge"),
                    selected = current == false,
                    onClick = { pick(false) },
                )
            }
        },
        confirmButton = { if (cancellable) TextButton(onClick = onDismiss) { Text(t("Close", "बंद करें", "Band karein")) } },
        shape = RoundedCornerShape(24.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

@Composable
private fun GstOption(title: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    // The selected option gets a 2 dp Brand500 border, and the other a 1 dp outlineVariant border.
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Brand500 else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The radio button and the card share the same onClick, so tapping either one picks
            // this option.
            RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = Brand500))
            Spacer(Modifier.width(6.dp))
            Column {
                Text(title, fontWeight = FontWeight.Bold)
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
