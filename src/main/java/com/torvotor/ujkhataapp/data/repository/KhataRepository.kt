package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.MetalRate
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.ShopRecord
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.SubEntry
import kotlinx.coroutines.flow.Flow

/** Abstraction over the app's data; the UI talks to this. */
interface KhataRepository {
    /**
     * Each call returns a Flow of the whole current list for its scope, so collectors get lists
     * rather than single changed rows.
     */
    fun observeCustomers(): Flow<List<Customer>>
    fun observeEntries(customerId: String): Flow<List<Entry>>
    fun observeSubEntries(customerId: String, entryId: String): Flow<List<SubEntry>>

    fun observePayments(cid: String, eid: String, sid: String): Flow<List<Payment>>

    fun observeStock(): Flow<List<StockItem>>
    fun upsertStock(item: StockItem)
    fun deleteStock(itemId: String)

    fun observeInvoices(): Flow<List<Invoice>>
    /**
     * [stockUpdates] are the stock rows to write along with the invoice, so the invoice and the
     * stock it moves are handed over in one call.
     */
    fun saveInvoice(invoice: Invoice, stockUpdates: List<StockItem>)
    /**
     * Deleting an invoice also takes the stock rows to write back.
     */
    fun deleteInvoice(invoiceId: String, stockUpdates: List<StockItem>)

    /** Today's metal rates. */
    fun observeRates(): Flow<List<MetalRate>>
    fun saveRates(rates: List<MetalRate>)

    /** Daily transactions. */
    fun observeRecords(): Flow<List<ShopRecord>>
    fun saveRecords(records: List<ShopRecord>)
    /** Delete several daily-transaction rows at once. */
    fun deleteRecords(ids: List<String>)

    fun upsertCustomer(customer: Customer)
    fun upsertEntry(customerId: String, entry: Entry)
    fun upsertSubEntry(customerId: String, entryId: String, subEntry: SubEntry, interestRate: Double)
    /**
     * [onDone] defaults to doing nothing, so callers that need no follow-up can leave it out.
     */
    fun deleteEntry(customerId: String, entryId: String, onDone: () -> Unit = {})
    /** [onDone] runs after the delete. */
    fun deleteSubEntry(customerId: String, entryId: String, subEntryId: String, onDone: () -> Unit = {})

    /** One-shot lookup of the payments of one sub-entry. */
    suspend fun getPayments(cid: String, eid: String, sid: String): List<Payment>
    fun addPayment(cid: String, eid: String, payment: Payment)
    fun deletePayment(cid: String, eid: String, sid: String, paymentId: String)

    // One-shot lookups.
    suspend fun getCustomerById(customerId: String): Customer?
    suspend fun getEntries(customerId: String): List<Entry>
    suspend fun getSubEntries(customerId: String, entryId: String): List<SubEntry>

    /** Delete the customer and everything under them. */
    fun deleteCustomer(customerId: String)

    /** Whole-data export and import, used by [KhataSync]. */
    suspend fun exportAll(): KhataSnapshot
    /**
     * [KhataSync.copy] passes only the rows picked by changesToApply, not a full data set, so this
     * must add or overwrite rows without clearing the rest.
     */
    suspend fun importAll(snapshot: KhataSnapshot)
}
