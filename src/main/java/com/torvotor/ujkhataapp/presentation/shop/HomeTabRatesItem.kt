/*
 * Wraps RatesCard as a lazy-list item, passing along the state and the rates callback unchanged.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun HomeTabRatesItem(
    state: ShopUiState,
    onRates: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    RatesCard(state = state, onRates = onRates)
}
