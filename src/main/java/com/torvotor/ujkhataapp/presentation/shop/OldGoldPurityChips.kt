/*
 * Shows one filter chip per purity option inside a flow row, marking as selected the chip that
 * equals the purity state the caller owns. Tapping a chip writes that purity into the purity
 * state. It may also overwrite the caller's 10 g rate state with ten times the rate held for that
 * purity in rates, formatted by field.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.data.model.JewelleryOptions

@Composable
internal fun FlowRowScope.OldGoldPurityChips(
    rates: Map<String, Double>,
    purity: MutableState<String>,
    rate10: MutableState<String>,
) {
        JewelleryOptions.purities.forEach { p ->
            FilterChip(
                selected = purity.value == p,
                onClick = {
                    purity.value = p
                    // Pre-fill the 10 g rate when a positive rate is known for this purity
                    rates[p]?.takeIf { it > 0 }?.let { rate10.value = field(it * 10) }
                },
                label = { Text(JewelleryOptions.label(p)) },
                colors = shopChipColors(),
            )
        }
}
