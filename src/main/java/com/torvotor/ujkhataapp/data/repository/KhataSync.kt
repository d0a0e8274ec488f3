package com.torvotor.ujkhataapp.data.repository

object KhataSync {

    /**
     * Copy [from] into [to]: both sides are exported, the rows [to] should take are worked out by
     * [changesToApply] and imported into [to] unless there are none.
     */
    suspend fun copy(from: KhataRepository, to: KhataRepository): CopyResult {
        // Both sides are exported before anything is compared, so the target is read in full
        // before any row is written to it.
        val source = from.exportAll()
        val existing = to.exportAll()
        val changes = changesToApply(source, existing)
        if (!changes.isEmpty) to.importAll(changes)
        return CopyResult(changes.customers.size, changes.entries.size, changes.subEntries.size,
            changes.payments.size, changes.stock.size, changes.invoices.size, changes.records.size)
    }

    /** The rows of [source] that must be written into [target]: a row is taken unless the target
     *  holds the same id with a newer updatedAt (ties go to the source). Payments are taken only
     *  when their id is missing from the target. */
    fun changesToApply(source: KhataSnapshot, target: KhataSnapshot): KhataSnapshot {
        val existingCustomers = target.customers.associateBy { it.id }
        // Entries and sub-entries are matched by their own id alone, not by customer or entry, so
        // these ids must be unique across the whole data set.
        val existingEntries = target.entries.associateBy { it.entry.id }
        val existingSubEntries = target.subEntries.associateBy { it.subEntry.id }

        // Payments are compared by id only. A payment already in the target is never replaced, so
        // later edits to it are not copied.
        val existingPaymentIds = target.payments.map { it.payment.id }.toSet()

        // Stock: the newer row wins per item id; on a tie the source's version is taken.
        val existingStock = target.stock.associateBy { it.id }
        // With >=, a row of equal age is taken again, so copying twice rewrites the same rows. For
        // example, updatedAt 5 against 5 is taken, and 4 against 5 is dropped.
        val newerStock = source.stock.filter { item ->
            val existing = existingStock[item.id]
            existing == null || item.updatedAt >= existing.updatedAt
        }

        // Invoices: the newer row wins per invoice id.
        val existingInvoices = target.invoices.associateBy { it.id }
        val newerInvoices = source.invoices.filter { invoice ->
            val existing = existingInvoices[invoice.id]
            existing == null || invoice.updatedAt >= existing.updatedAt
        }

        // Daily rates: keyed by purity, the newer updatedAt wins the same way.
        val existingRates = target.rates.associateBy { it.purity }
        // If the target holds two rates of one purity, associateBy keeps the last, and only that
        // one is compared.
        val newerRates = source.rates.filter { rate ->
            val existing = existingRates[rate.purity]
            existing == null || rate.updatedAt >= existing.updatedAt
        }

        // Daily records: newer updatedAt wins.
        val existingRecords = target.records.associateBy { it.id }
        val newerRecords = source.records.filter { rec ->
            val existing = existingRecords[rec.id]
            existing == null || rec.updatedAt >= existing.updatedAt
        }

        // Duplicate ids within the source are not merged, and each one that passes its filter is
        // returned.
        return KhataSnapshot(
            customers = source.customers.filter { c ->
                val existing = existingCustomers[c.id]
                existing == null || c.updatedAt >= existing.updatedAt
            },
            entries = source.entries.filter { v ->
                val existing = existingEntries[v.entry.id]
                existing == null || v.entry.updatedAt >= existing.entry.updatedAt
            },
            subEntries = source.subEntries.filter { v ->
                val existing = existingSubEntries[v.subEntry.id]
                existing == null || v.subEntry.updatedAt >= existing.subEntry.updatedAt
            },
            payments = source.payments.filter { it.payment.id !in existingPaymentIds },
            stock = newerStock,
            invoices = newerInvoices,
            rates = newerRates,
            records = newerRecords,
        )
    }
}
