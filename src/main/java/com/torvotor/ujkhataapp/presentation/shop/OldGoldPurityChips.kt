package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torvotor.ujkhataapp.data.model.JewelleryOptions

/**
 * Purity chip row. Only the chip equal to purity.value shows selected. A click with no rate or a
 * non-positive rate for that purity leaves rate10 as it was.
 */
private class OldGoldPurityChips(
    private val rates: Map<String, Double>,
    private val purity: MutableState<String>,
    private val rate10: MutableState<String>,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: FlowRowScope,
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
}
