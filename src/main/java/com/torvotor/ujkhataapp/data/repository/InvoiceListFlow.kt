/*
 * Wraps an invoice entity flow so its collectors receive invoice model lists; no work runs until
 * collect is called.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.InvoiceEntity
import com.torvotor.ujkhataapp.data.model.Invoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a Flow<List<InvoiceEntity>> to a Flow<List<Invoice>>. */
class InvoiceListFlow(private val source: Flow<List<InvoiceEntity>>) : Flow<List<Invoice>> {
    /**
     * Each call collects the source again through a new InvoiceListCollector, so conversion
     * happens once per emitted list per collector.
     */
    override suspend fun collect(collector: FlowCollector<List<Invoice>>) {
        source.collect(InvoiceListCollector(collector))
    }
}
