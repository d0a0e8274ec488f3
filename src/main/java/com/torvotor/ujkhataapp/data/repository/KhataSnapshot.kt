/*
 * A whole copy of the app's data as plain lists: exportAll produces it, KhataSync.changesToApply
 * filters it, and importAll writes it into another repository.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.MetalRate
import com.torvotor.ujkhataapp.data.model.ShopRecord
import com.torvotor.ujkhataapp.data.model.StockItem

/**
 * The last four lists default to empty, so a snapshot can be built from the customer lists alone.
 */
data class KhataSnapshot(
    val customers: List<Customer>,
    val entries: List<EntryRow>,
    val subEntries: List<SubEntryRow>,
    val payments: List<PaymentRow>,
    val stock: List<StockItem> = emptyList(),
    val invoices: List<Invoice> = emptyList(),
    val rates: List<MetalRate> = emptyList(),
    val records: List<ShopRecord> = emptyList(),
) {
    /**
     * True only when all eight lists are empty; KhataSync.copy then skips importAll.
     */
    val isEmpty: Boolean
        get() = customers.isEmpty() && entries.isEmpty() && subEntries.isEmpty() && payments.isEmpty() &&
            stock.isEmpty() && invoices.isEmpty() && rates.isEmpty() && records.isEmpty()
}
