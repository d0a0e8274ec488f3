/*
 * Draws one stock row by index, pairing the item with state's rate for its purity and wrapping
 * onOpen so the callback receives that item.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.data.model.StockItem

@Composable
internal fun LazyItemScope.StockTabItemContent(
    items: List<StockItem>,
    state: ShopUiState,
    onOpen: (StockItem) -> Unit,
    index: Int,
) {
        val item = items[index]
        StockRow(item, state.rateFor(item.purity), { onOpen(item) })
}
