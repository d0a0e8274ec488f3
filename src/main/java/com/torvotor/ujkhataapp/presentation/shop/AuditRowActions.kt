package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.data.model.StockItem

/** Tick on a missing row: marks the piece found by hand (for a torn or unreadable tag). */
internal class AuditRowUnflaggedAction(
    private val viewModel: ShopViewModel,
    private val item: StockItem,
) : () -> Unit {
    override fun invoke() { viewModel.auditToggle(item) }
}

/** Undo on a found row: takes the piece back off the found set. */
internal class AuditRowFlaggedAction(
    private val viewModel: ShopViewModel,
    private val item: StockItem,
) : () -> Unit {
    override fun invoke() { viewModel.auditToggle(item) }
}
