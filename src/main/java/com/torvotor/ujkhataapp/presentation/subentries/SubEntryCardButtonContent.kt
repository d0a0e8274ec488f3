/*
 * Draws the inside of a sub-entry's paid button as a small icon, a 4 dp gap and a label, all
 * chosen by the single isPaid flag fixed at construction.
 */
package com.torvotor.ujkhataapp.presentation.subentries

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvotor.ujkhataapp.core.utils.t

internal class SubEntryCardButtonContent(private val isPaid: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has no content description, and the text beside it states the status.
        Icon(
            imageVector        = if (isPaid) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            contentDescription = null, modifier = Modifier.size(14.dp)
        )
        Spacer(Modifier.width(4.dp))
        // t receives three variants of each label: English, Devanagari script and Latin script.
        // isPaid selects the "Paid" set or the "Mark Paid" set.
        Text(
            t(if (isPaid) "Paid" else "Mark Paid", if (isPaid) "चुकता" else "चुकता करें", if (isPaid) "Chukta" else "Chukta karein"),
            fontSize = 12.sp
        )
    }
}
