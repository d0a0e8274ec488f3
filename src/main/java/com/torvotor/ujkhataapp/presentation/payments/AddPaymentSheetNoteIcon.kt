/*
 * Draws the notes icon beside the note field, tinted neutral grey until the note holds any
 * non-whitespace text, then the brand colour.
 */
package com.torvotor.ujkhataapp.presentation.payments

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.core.theme.Brand500
import com.torvotor.ujkhataapp.core.theme.Neutral400

@Composable
internal fun AddPaymentSheetNoteIcon(note: MutableState<String>) {
    Icon(
        Icons.Default.Notes, null,
        tint = if (note.value.isNotBlank()) Brand500 else Neutral400
    )
}
