/*
 * Merges a KhataSnapshot into the local database through the repository's dao without deleting
 * anything. Parent ids are resolved level by level: customers, then entries checked against
 * customer ids, then sub-entries against entry ids, then payments against sub-entry ids. Each
 * level accepts a parent id from either the snapshot or the database. Upserts then run parents
 * before children. Stock, invoices, rates and records are upserted without any filtering.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.local.toEntity

internal class LocalKhataRepositoryImportAll(
    private val snapshot: KhataSnapshot,
    private val repository: LocalKhataRepository,
) {
    suspend fun run() {
        // Only rows whose parent is in the snapshot or already in the database are imported
        val newCustomerIds = snapshot.customers.map { it.id }.toSet()
        val existingCustomerIds = repository.dao.getCustomers().map { it.id }.toSet()
        val relevantCustomerIds = newCustomerIds + existingCustomerIds

        val relevantEntries = snapshot.entries.filter { it.customerId in relevantCustomerIds }
        val entryIds = relevantEntries.map { it.entry.id }.toSet()
        val existingEntryIds = repository.dao.getAllEntries().map { it.id }.toSet()
        // Entries filtered out above contribute no ids. Their sub-entries survive only if that
        // entry id already exists in the database, so one missing customer can drop a whole chain
        // of entries, sub-entries and payments.
        val allEntryIds = entryIds + existingEntryIds

        val relevantSubEntries = snapshot.subEntries.filter { it.entryId in allEntryIds }
        val subEntryIds = relevantSubEntries.map { it.subEntry.id }.toSet()
        val existingSubEntryIds = repository.dao.getAllSubEntries().map { it.id }.toSet()
        val allSubEntryIds = subEntryIds + existingSubEntryIds

        val relevantPayments = snapshot.payments.filter { it.payment.subEntryId in allSubEntryIds }

        // All customers in the snapshot are written, and rows are written customers first, then
        // entries, sub-entries and payments, so each parent is stored before its children.
        repository.dao.upsertCustomers(snapshot.customers.map { it.toEntity() })
        repository.dao.upsertEntries(relevantEntries.map {
            it.entry.toEntity(it.customerId)
        })
        repository.dao.upsertSubEntries(relevantSubEntries.map {
            it.subEntry.toEntity(it.customerId, it.entryId)
        })
        repository.dao.upsertPayments(relevantPayments.map {
            it.payment.toEntity(it.customerId, it.entryId)
        })
        // These four collections have no parent check and are upserted exactly as given in the
        // snapshot.
        repository.dao.upsertStock(snapshot.stock.map { it.toEntity() })
        repository.dao.upsertInvoices(snapshot.invoices.map { it.toEntity() })
        repository.dao.upsertRates(snapshot.rates.map { it.toEntity() })
        repository.dao.upsertRecords(snapshot.records.map { it.toEntity() })
    }
}
