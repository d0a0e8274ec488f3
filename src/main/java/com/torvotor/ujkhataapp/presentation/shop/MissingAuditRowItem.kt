/*
 * Draws the stock item at one lazy-list index as an audit row shown as missing.
 */
package com.torvotor.ujkhataapp.presentation.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvotor.ujkhataapp.data.model.StockItem

@Composable
fun LazyItemScope.MissingAuditRowItem(
    items: List<StockItem>,
    viewModel: ShopViewModel,
    index: Int,
) {
        val item = items[index]
        // Keyed on viewModel and item, so the unflagged action is rebuilt only when either one
        // changes.
        val onToggle = remember(viewModel, item) {
            AuditRowUnflaggedAction(viewModel, item)
        }
        AuditRow(item = item, found = false, onToggle = onToggle)
}
