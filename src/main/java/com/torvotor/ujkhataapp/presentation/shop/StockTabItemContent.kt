package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torvotor.ujkhataapp.data.model.StockItem

private class StockTabItemContent(
    private val items: List<StockItem>,
    private val state: ShopUiState,
    private val onOpen: (StockItem) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Each row gets the rate for its own purity, and onOpen receives the item itself rather
        // than its index.
        StockRow(item, state.rateFor(item.purity), { onOpen(item) })
    }
}
