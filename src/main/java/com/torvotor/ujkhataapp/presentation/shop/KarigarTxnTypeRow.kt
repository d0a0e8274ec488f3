/*
 * Each button takes its icon and colour from txnStyle, its label from TxnTypeLabel, and an equal
 * share of the row width; the row only writes newTxn and never reads or clears it.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvotor.ujkhataapp.data.model.KarigarTxnType

/**
 * One button per karigar txn type, tinted with that type's colour.
 * Tapping a button sets [newTxn] to its type.
 */
@Composable
internal fun KarigarTxnTypeRow(newTxn: MutableState<String?>) {
    // Top alignment lines the buttons up at their tops when labels wrap to different heights.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Button order follows KarigarTxnType.all, and an empty list leaves the row blank.
        KarigarTxnType.all.forEach { type ->
            val (icon, color) = txnStyle(type)
            // weight(1f) splits the width equally, so three types each take a third of the width
            // minus spacing, and the container uses the type colour at 12% alpha.
            FilledTonalButton(
                onClick = { newTxn.value = type },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = color.copy(alpha = 0.12f),
                    contentColor = color,
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp),
            ) { TxnTypeLabel(icon, type) }
        }
    }
}
