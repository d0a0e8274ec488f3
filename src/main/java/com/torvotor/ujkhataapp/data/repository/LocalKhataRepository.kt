/*
 * Stores the ledger in a Room database behind KhataRepository. Observe methods wrap dao flows in
 * small Flow classes that turn entities into models on each emission, and get and export calls
 * suspend on Dispatchers.IO. Every write except importAll returns at once and launches on the
 * single-worker scope, so a caller can't await it and a read made right after may not see it yet.
 * A failed write is logged by LocalKhataExceptionHandler and later writes still run. Invoice saves
 * and deletes, export and import each run in one database transaction.
 */
package com.torvotor.ujkhataapp.data.repository

import androidx.room.withTransaction
import com.torvotor.ujkhataapp.data.local.KhataDatabase
import com.torvotor.ujkhataapp.data.local.toEntity
import com.torvotor.ujkhataapp.data.local.toModel
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.MetalRate
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.ShopRecord
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.SubEntry
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

private const val TAG = "LocalKhataRepo"

class LocalKhataRepository(private val db: KhataDatabase) : KhataRepository {

    /**
     * Internal so the saveInvoiceWrites extension in this package can reach the dao.
     */
    internal val dao = db.dao()

    private fun newId(): String = UUID.randomUUID().toString()

    // Writes run one at a time on a single IO worker; failures don't cancel the scope.
    private val scope = CoroutineScope(
        Dispatchers.IO
            .limitedParallelism(1)
        + SupervisorJob()
        + LocalKhataExceptionHandler()
    )

    override fun observeCustomers(): Flow<List<Customer>> =
        LocalKhataRepositoryObserveCustomersFlow(dao.observeCustomers())

    override suspend fun getCustomerById(customerId: String): Customer? =
        withContext(Dispatchers.IO) { dao.getCustomer(customerId)?.toModel() }

    override fun upsertCustomer(customer: Customer) {
        // A blank id, such as "" or "  ", gets a fresh UUID that isn't returned, so the caller
        // only sees it through observeCustomers; updatedAt is stamped on the calling thread before
        // the write is queued.
        val toSave = customer.copy(
            id = customer.id.ifBlank { newId() },
            updatedAt = System.currentTimeMillis()
        )
        scope.launch { dao.upsertCustomers(listOf(toSave.toEntity())) }
    }

    override fun deleteCustomer(customerId: String) {
        scope.launch { dao.deleteCustomer(customerId) }
    }

    override fun observeEntries(customerId: String): Flow<List<Entry>> =
        LocalKhataRepositoryObserveEntriesFlow(dao.observeEntries(customerId))

    override suspend fun getEntries(customerId: String): List<Entry> =
        withContext(Dispatchers.IO) { dao.getEntries(customerId).map { it.toModel() } }

    override fun upsertEntry(customerId: String, entry: Entry) {
        val toSave = entry.copy(
            id = entry.id.ifBlank { newId() },
            updatedAt = System.currentTimeMillis()
        )
        scope.launch { dao.upsertEntries(listOf(toSave.toEntity(customerId))) }
    }

    override fun deleteEntry(customerId: String, entryId: String, onDone: () -> Unit) {
        scope.launch {
            dao.deleteEntry(entryId)
            // The Main-dispatched block runs only after the delete returns; if deleteEntry throws,
            // the coroutine fails before this point and the error is only logged.
            withContext(Dispatchers.Main, DeleteEntryDone(onDone))
        }
    }

    override fun observeSubEntries(customerId: String, entryId: String): Flow<List<SubEntry>> =
        ObserveSubEntriesFlow(dao.observeSubEntries(entryId))

    override suspend fun getSubEntries(customerId: String, entryId: String): List<SubEntry> =
        withContext(Dispatchers.IO) { dao.getSubEntries(entryId).map { it.toModel() } }

    override fun upsertSubEntry(customerId: String, entryId: String, subEntry: SubEntry, interestRate: Double) {
        // The interestRate argument replaces whatever rate subEntry carried.
        val toSave = subEntry.copy(
            interestRate = interestRate,
            id = subEntry.id.ifBlank { newId() },
            updatedAt = System.currentTimeMillis()
        )
        scope.launch { dao.upsertSubEntries(listOf(toSave.toEntity(customerId, entryId))) }
    }

    override fun deleteSubEntry(customerId: String, entryId: String, subEntryId: String, onDone: () -> Unit) {
        scope.launch {
            dao.deleteSubEntry(subEntryId)
            // As in deleteEntry, this runs only after a successful delete.
            withContext(Dispatchers.Main, DeleteSubEntryDone(onDone))
        }
    }

    override fun observePayments(cid: String, eid: String, sid: String): Flow<List<Payment>> =
        PaymentListFlow(dao.observePayments(sid))

    override suspend fun getPayments(cid: String, eid: String, sid: String): List<Payment> =
        withContext(Dispatchers.IO) { dao.getPayments(sid).map { it.toModel() } }

    override fun addPayment(cid: String, eid: String, payment: Payment) {
        // Always assigns a new id, ignoring any id on payment, so calling twice stores two
        // payments.
        val toSave = payment.copy(id = newId())
        scope.launch { dao.upsertPayments(listOf(toSave.toEntity(cid, eid))) }
    }

    override fun deletePayment(cid: String, eid: String, sid: String, paymentId: String) {
        scope.launch { dao.deletePayment(paymentId) }
    }

    override fun observeStock(): Flow<List<StockItem>> =
        StockListFlow(dao.observeStock())

    override fun upsertStock(item: StockItem) {
        // Blank ids get a UUID, but unlike customers and entries no updatedAt is stamped.
        val toSave = item.copy(
            id = item.id.ifBlank { newId() }
        )
        scope.launch { dao.upsertStock(listOf(toSave.toEntity())) }
    }

    override fun deleteStock(itemId: String) {
        scope.launch { dao.deleteStock(itemId) }
    }

    override fun observeInvoices(): Flow<List<Invoice>> =
        InvoiceListFlow(dao.observeInvoices())

    override fun saveInvoice(invoice: Invoice, stockUpdates: List<StockItem>) {
        scope.launch {
            // The transaction makes the invoice row and its stock rows commit together; if either
            // upsert throws, neither is kept and the failure is logged.
            db.withTransaction { saveInvoiceWrites(invoice, stockUpdates) }
        }
    }

    override fun deleteInvoice(invoiceId: String, stockUpdates: List<StockItem>) {
        scope.launch {
            // Invoice removal and stock updates share one transaction, as in saveInvoice.
            db.withTransaction(DeleteInvoiceWithStock(dao, invoiceId, stockUpdates))
        }
    }

    override fun observeRates(): Flow<List<MetalRate>> =
        RateListFlow(dao.observeRates())

    override fun saveRates(rates: List<MetalRate>) {
        scope.launch { dao.upsertRates(rates.map { it.toEntity() }) }
    }

    override fun observeRecords(): Flow<List<ShopRecord>> =
        ShopRecordListFlow(dao.observeRecords())

    override fun saveRecords(records: List<ShopRecord>) {
        // An empty list returns without launching a write; deleteRecords does the same.
        if (records.isEmpty()) return
        scope.launch { dao.upsertRecords(records.map { it.toEntity() }) }
    }

    override fun deleteRecords(ids: List<String>) {
        if (ids.isEmpty()) return
        scope.launch { dao.deleteRecords(ids) }
    }

    override suspend fun exportAll(): KhataSnapshot =
        withContext(Dispatchers.IO) {
            // Reading inside one transaction gives every table in the snapshot the same database
            // state.
            db.withTransaction(ExportSnapshot(dao))
        }

    override suspend fun importAll(snapshot: KhataSnapshot): Unit =
        withContext(Dispatchers.IO) {
            // This suspends instead of using the scope: if the import throws, the transaction
            // rolls back and the exception reaches the caller rather than the handler.
            db.withTransaction { LocalKhataRepositoryImportAll(snapshot, this@LocalKhataRepository).run() }
        }
}
