/*
 * Reads each DAO table in turn, maps every row to its model and bundles the lists into one
 * KhataSnapshot. Entries, sub-entries and payments go into row wrappers that also keep the
 * customerId and, for sub-entries and payments, the entryId. No transaction is opened here.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.KhataDao
import com.torvotor.ujkhataapp.data.local.toModel

class ExportSnapshot(private val dao: KhataDao) : suspend () -> KhataSnapshot {
    override suspend fun invoke(): KhataSnapshot {
        val customers = dao.getCustomers().map { it.toModel() }
        val entries = dao.getAllEntries().map { EntryRow(it.customerId, it.toModel()) }
        val subEntries = dao.getAllSubEntries().map { SubEntryRow(it.customerId, it.entryId, it.toModel()) }
        val payments = dao.getAllPayments().map { PaymentRow(it.customerId, it.entryId, it.toModel()) }
        val stock = dao.getStock().map { it.toModel() }
        val invoices = dao.getInvoices().map { it.toModel() }
        val rates = dao.getRates().map { it.toModel() }
        val records = dao.getRecords().map { it.toModel() }
        // Arguments are positional, so their order must follow KhataSnapshot's constructor.
        return KhataSnapshot(customers, entries, subEntries, payments, stock, invoices, rates, records)
    }
}
