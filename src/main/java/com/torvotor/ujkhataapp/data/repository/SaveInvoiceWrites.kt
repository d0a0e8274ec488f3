/*
 * Upserts an invoice and then, only when the list is non-empty, its stock items; saveInvoice wraps
 * this in a transaction so both commit together.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.toEntity
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.StockItem

internal suspend fun LocalKhataRepository.saveInvoiceWrites(
    invoice: Invoice,
    stockUpdates: List<StockItem>
) {
    dao.upsertInvoices(listOf(invoice.toEntity()))
    if (stockUpdates.isNotEmpty()) {
        dao.upsertStock(stockUpdates.map { it.toEntity() })
    }
}
