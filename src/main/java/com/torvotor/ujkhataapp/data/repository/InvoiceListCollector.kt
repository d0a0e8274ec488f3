/*
 * Adapts a downstream collector of invoice models so it can receive lists of invoice entities,
 * converting each list on arrival.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.InvoiceEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.Invoice
import kotlinx.coroutines.flow.FlowCollector

class InvoiceListCollector(private val collector: FlowCollector<List<Invoice>>) :
    FlowCollector<List<InvoiceEntity>> {
    override suspend fun emit(value: List<InvoiceEntity>) {
        // Order and size are kept, so an empty entity list is forwarded as an empty model list.
        collector.emit(value.map { it.toModel() })
    }
}
