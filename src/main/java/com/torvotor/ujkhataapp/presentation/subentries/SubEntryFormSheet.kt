/*
 * Shows a modal bottom sheet form for a loan installment, collecting amount, monthly interest
 * rate, compounding period, date and notes. Each field is local remembered state, seeded from the
 * passed entry or from defaults. Parsed values, the effective compounding period and the save gate
 * are recomputed from those fields on every recomposition. Saving copies the entry, or a fresh
 * SubEntry when adding, with the edited fields and hands it to onSave together with the parsed
 * rate. The sheet never closes itself; closing it is left to the caller through onDismiss.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import android.app.DatePickerDialog
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CurrencyRupee
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.CompoundingOption
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.data.model.SubEntry
import java.util.Calendar

/**
 * Bottom sheet to add a new loan installment or edit an existing one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubEntryFormSheet(
    entry: SubEntry?,
    onDismiss: () -> Unit,
    onSave: (SubEntry, Double) -> Unit
) {
    // Captured here because the platform DatePickerDialog built in showDatePicker needs a Context,
    // which cannot be read inside a plain callback.
    val context = LocalContext.current
    // Only picks the title and button wording; saving takes the same path whether editing or
    // adding.
    val isEditing = entry != null

    // remember has no keys, so every field is seeded from entry only once. If a different entry
    // arrives while the sheet stays in composition, the fields keep the first entry's values.
    // toPlainString keeps 1.0E7 and larger amounts out of scientific notation, which the amount
    // filter would break.
    var amount by remember { mutableStateOf(entry?.amount?.let { java.math.BigDecimal.valueOf(it).toPlainString() }.orEmpty()) }
    // A new installment starts with the text "3", which matches the 3.0 fallback used when the
    // field is left unparsable.
    var interestRate by remember { mutableStateOf(entry?.interestRate?.toString() ?: "3") }
    var notes by remember { mutableStateOf(entry?.notes.orEmpty()) }
    // With no entry, compounding defaults to the months of the YEARLY preset.
    var compoundingMonths by remember { mutableStateOf(entry?.compoundingMonths ?: CompoundingOption.YEARLY.months) }
    // Custom mode starts on when presetFor returns null, that is when the stored months match none
    // of the presets.
    var isCustom by remember { mutableStateOf(CompoundingOption.presetFor(compoundingMonths) == null) }
    // The custom text box is prefilled with the stored months only in custom mode, so a
    // preset-backed entry opens with an empty custom field.
    var customMonthsText by remember {
        mutableStateOf(if (isCustom) compoundingMonths.toString() else "")
    }
    // A new installment is dated at the current moment until the user picks a date.
    var selectedMillis by remember { mutableStateOf(entry?.time ?: System.currentTimeMillis()) }

    // The filter allows several dots, so text such as "1.2.3" or an empty field parses to null and
    // becomes 0.0, which disables saving.
    val amountValue = amount.toDoubleOrNull() ?: 0.0
    // Blank or unparsable rate text, for example a lone ".", silently saves as 3.0; the rate never
    // blocks saving.
    val rateValue = interestRate.toDoubleOrNull() ?: 3.0
    // A blank custom field counts as 0 months.
    val customMonths = customMonthsText.toIntOrNull() ?: 0
    // While custom is on, the last chosen preset stays in compoundingMonths but is ignored;
    // switching back to a preset restores it.
    val effectiveCompounding = if (isCustom) customMonths else compoundingMonths
    // Saving needs an amount above zero and, in custom mode only, at least one month. For example,
    // amount "500" with custom "0" stays disabled, and so does amount "0" with a preset.
    val canSave = amountValue > 0 && (!isCustom || customMonths > 0)

    // Opens the platform date dialog starting on the currently selected year, month and day.
    fun showDatePicker() {
        val calendar = Calendar.getInstance().apply { timeInMillis = selectedMillis }
        DatePickerDialog(
            context,
            { _, year, month, day ->
                val picked = Calendar.getInstance().apply {
                    set(year, month, day)
                }.timeInMillis
                selectedMillis = picked
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // skipPartiallyExpanded opens the sheet fully at once; swiping away and the close button both
    // end up in onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The column scrolls vertically so lower fields and the save button stay reachable when
        // the form is taller than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (isEditing) {
                        t("Edit Loan Installment", "कर्ज़ बदलें", "Karz badlein")
                    } else {
                        t("Add Loan Installment", "नया कर्ज़", "Naya karz")
                    },
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Outlined.Close, contentDescription = null)
                }
            }

            Spacer(Modifier.height(20.dp))

            // Input is reduced to digits and dots on every keystroke. The rupee icon tint follows
            // canSave, so it also greys out when custom months are invalid, not only when the
            // amount is.
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' } },
                label = { Text(t("Loan Amount (₹)", "कर्ज़ राशि (₹)", "Karz rashi (₹)")) },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.CurrencyRupee,
                        contentDescription = null,
                        tint = if (canSave) Brand500 else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors()
            )

            Spacer(Modifier.height(12.dp))

            // Uses the same digit-and-dot filter as the amount; its icon tint only reflects
            // whether any text is present, not whether it parses.
            OutlinedTextField(
                value = interestRate,
                onValueChange = { interestRate = it.filter { c -> c.isDigit() || c == '.' } },
                label = {
                    Text(
                        t(
                            "Monthly Interest Rate (%)",
                            "मासिक ब्याज दर (%)",
                            "Masik byaj dar (%)"
                        )
                    )
                },
                placeholder = { Text(t("e.g. 3", "जैसे 3", "Jaise 3")) },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.Percent,
                        contentDescription = null,
                        tint = if (interestRate.isNotBlank()) Brand500 else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors()
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = t(
                    "Compound Interest After",
                    "चक्रवृद्धि ब्याज कब लगे",
                    "Chakravriddhi byaj kab lage"
                ),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            // The chips scroll sideways so every preset plus Custom fits on narrow screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val chipColors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Brand500,
                    selectedLabelColor = Color.White
                )
                // A preset chip shows as selected only when custom mode is off and its months
                // equal the stored months. Tapping it leaves customMonthsText untouched, so
                // returning to Custom brings back the typed value.
                CompoundingOption.values().forEach { option ->
                    val selected = !isCustom && compoundingMonths == option.months
                    FilterChip(
                        selected = selected,
                        onClick = {
                            isCustom = false
                            compoundingMonths = option.months
                        },
                        label = {
                            Text(
                                t(option.labelEn, option.labelHi, option.labelRomanized),
                                maxLines = 1
                            )
                        },
                        colors = chipColors
                    )
                }
                // Turning on Custom changes only the mode; the period then comes from the custom
                // text field.
                FilterChip(
                    selected = isCustom,
                    onClick = { isCustom = true },
                    label = {
                        Text(
                            t("Custom", "कस्टम", "Custom"),
                            maxLines = 1
                        )
                    },
                    colors = chipColors
                )
            }

            // The months field exists only in custom mode; its text is kept in state while hidden.
            if (isCustom) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = customMonthsText,
                    onValueChange = { customMonthsText = it.filter { c -> c.isDigit() }.take(3) },
                    label = {
                        Text(t("Custom months", "कस्टम महीने", "Custom mahine"))
                    },
                    leadingIcon = { Icon(Icons.Outlined.DateRange, contentDescription = null) },
                    isError = customMonthsText.isNotBlank() && customMonths <= 0,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors()
                )
            }

            // A period of zero or less means two different things. In custom mode it asks for a
            // number; for a preset it is described as simple interest.
            val helperText = if (effectiveCompounding <= 0) {
                if (isCustom) {
                    t(
                        "Enter the number of months.",
                        "महीनों की गिनती लिखें।",
                        "Mahino ki ginti likhein."
                    )
                } else {
                    t(
                        "Simple interest — interest never becomes principal.",
                        "साधारण ब्याज — ब्याज कभी मूलधन में नहीं जुड़ेगा।",
                        "Simple byaj — byaj kabhi mooldhan mein nahi judega."
                    )
                }
            } else {
                // The English period label from labelFor is inserted into all three language
                // variants of the sentence.
                val periodEn = CompoundingOption.labelFor(effectiveCompounding)
                t(
                    "Every $periodEn, the total due (principal + unpaid interest) becomes the new principal.",
                    "हर $periodEn बाद कुल बकाया (मूलधन + बाकी ब्याज) नया मूलधन बन जाएगा।",
                    "Har $periodEn baad kul baaki (mooldhan + baaki byaj) naya mooldhan ban jayega."
                )
            }
            Text(
                text = helperText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(Modifier.height(12.dp))

            // The date box is read-only and ignores typing; only the trailing calendar button
            // changes the date, through showDatePicker.
            OutlinedTextField(
                value = DateFormatter.dateOnly(selectedMillis),
                onValueChange = {},
                readOnly = true,
                label = { Text(t("Date", "तारीख", "Tarikh")) },
                leadingIcon = { Icon(Icons.Outlined.Event, contentDescription = null) },
                trailingIcon = {
                    IconButton(onClick = { showDatePicker() }) {
                        Icon(Icons.Outlined.CalendarMonth, contentDescription = null)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors()
            )

            Spacer(Modifier.height(12.dp))

            // Notes may span several lines and keep their spacing while editing; surrounding
            // whitespace is trimmed only on save.
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text(t("Notes (optional)", "नोट्स (वैकल्पिक)", "Notes (vaikalpik)")) },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.Edit,
                        contentDescription = null,
                        tint = if (notes.isNotBlank()) Brand500 else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                },
                singleLine = false,
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors()
            )

            Spacer(Modifier.height(24.dp))

            // Copying keeps every field of the existing entry that is not overridden here. cross
            // keeps the edited entry's value and is false for a new one. The rate is not written
            // into the copy; it reaches onSave only as the second argument.
            Button(
                onClick = {
                    val base = entry ?: SubEntry()
                    onSave(
                        base.copy(
                            amount = amountValue,
                            compoundingMonths = effectiveCompounding,
                            notes = notes.trim(),
                            time = selectedMillis,
                            cross = entry?.cross ?: false
                        ),
                        rateValue
                    )
                },
                enabled = canSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Brand500,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Text(
                    if (isEditing) {
                        t("Update", "अपडेट करें", "Update karein")
                    } else {
                        t("Save", "सहेजें", "Save")
                    }
                )
            }
        }
    }
}

/**
 * Shared outline and label colours for every text field. It must be composable because it reads
 * MaterialTheme.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Brand500,
    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
    focusedLabelColor = Brand500
)
