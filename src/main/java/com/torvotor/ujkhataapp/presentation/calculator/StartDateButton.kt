/*
 * Supplies the start-date icon button, which holds a Context and a MutableState<Long> and writes
 * the picked date back through that state's value setter.
 */
package com.torvotor.ujkhataapp.presentation.calculator

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StartDateButton(private val context: Context, private val startMillis: MutableState<Long>) {
    @Composable
    operator fun invoke() {
        // Reads the value at click time, so the dialog opens on the start date current at that
        // moment.
        IconButton(onClick = { showDatePicker(context, startMillis.value) { startMillis.value = it } }) {
            Icon(Icons.Default.DateRange, contentDescription = null)
        }
    }
}
