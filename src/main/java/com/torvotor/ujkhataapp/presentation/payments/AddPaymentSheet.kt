/*
 * Shows a bottom sheet with an amount field and an optional note, and reports both through onSave.
 * The amount text is parsed again on every recomposition, and that one validity check drives the
 * button's enabled state, the field's error outline and the currency icon. Saving does not close
 * the sheet here; that is left to whatever onSave and onDismiss do.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.utils.t
import com.torvotor.ujkhataapp.core.utils.toIndianRupees

/**
 * Bottom sheet that records one repayment: an amount no larger than what is still owed (plus a
 * small rounding tolerance) and an optional note.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddPaymentSheet(
    remaining: Double,
    onDismiss: () -> Unit,
    onSave: (amount: Double, note: String) -> Unit
) {
    // The state is kept as MutableState objects rather than delegated properties because
    // amountText itself is handed to AddPaymentSheetAmountError.
    val amountText = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val amount = amountText.value.toDoubleOrNull() ?: 0.0
    // The 0.01 tolerance allows small rounding above the balance. For example, with remaining
    // 1000.0, typing 1000.01 is accepted but 1000.02 is rejected.
    val isValid = amount > 0 && amount <= remaining + 0.01
    // One colour set is shared by both text fields so they match when focused.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Brand500,
        focusedLabelColor = Brand500
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp)
        ) {
            Text(
                t("Record Payment", "जमा लिखें", "Jama likhein"),
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                t(
                    "Balance due: ${remaining.toIndianRupees()}",
                    "बाकी रकम: ${remaining.toIndianRupees()}",
                    "Baaki rakam: ${remaining.toIndianRupees()}"
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(16.dp))
            // The filter drops minus signs, commas, spaces and letters, but repeated dots can
            // still get through and then parse as 0.0.
            OutlinedTextField(
                value = amountText.value,
                onValueChange = { amountText.value = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
                label = { Text(t("Amount", "रकम", "Rakam")) },
                leadingIcon = { AddPaymentSheetCurrencyIcon(isValid) },
                isError = amountText.value.isNotBlank() && !isValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            // The parsed amount, the balance and the raw text are all passed on, so the helper can
            // tell an empty field apart from a bad value.
            AddPaymentSheetAmountError(amount, remaining, amountText)
            Spacer(Modifier.height(12.dp))
            // The note field is not single-line and starts at two lines tall; leaving it empty is
            // allowed.
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
                minLines = 2,
                label = { Text(t("Note", "नोट", "Note")) },
                placeholder = { Text(t("Optional", "वैकल्पिक", "Vaikalpik")) },
                leadingIcon = { AddPaymentSheetNoteIcon(note) }
            )
            Spacer(Modifier.height(24.dp))
            // The button is enabled only when isValid holds, so onSave only receives amounts above
            // 0 and at most remaining + 0.01, and the note arrives trimmed.
            Button(
                onClick = { onSave(amount, note.value.trim()) },
                enabled = isValid,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Brand500,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Text(t("Save Payment", "जमा सहेजें", "Jama sahejein"), style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
