/*
 * Deletes one invoice by id, then upserts the given stock items through the DAO, converted to
 * entities.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.KhataDao
import com.torvotor.ujkhataapp.data.local.toEntity
import com.torvotor.ujkhataapp.data.model.StockItem

class DeleteInvoiceWithStock(
    private val dao: KhataDao,
    private val invoiceId: String,
    private val stockUpdates: List<StockItem>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        dao.deleteInvoice(invoiceId)
        // An empty list is skipped, so the DAO then sees only the delete call.
        if (stockUpdates.isNotEmpty()) dao.upsertStock(stockUpdates.map { it.toEntity() })
    }
}
