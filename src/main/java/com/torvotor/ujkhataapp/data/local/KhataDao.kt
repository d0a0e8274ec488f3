/*
 * Declares the Room queries for the customer ledger tables (customers, entries, sub_entries,
 * payments, linked by parent id columns) and the shop tables (stock, invoices, rates, records).
 * Each table has up to four kinds of access. Observe methods return Flows that Room re-emits
 * whenever the table changes. One-shot suspend reads return a snapshot. Upserts overwrite rows by
 * primary key. Deletes remove rows by id.
 */
package com.torvotor.ujkhataapp.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface KhataDao {

    // ---- Observe (reactive) ----
    @Query("SELECT * FROM customers WHERE isActive = 1 ORDER BY customerName COLLATE NOCASE ASC")
    fun observeCustomers(): Flow<List<CustomerEntity>>

    /**
     * Newest entry first by time; the Flow emits a fresh list each time the entries table is
     * written, so a collector always holds the current rows for that customer.
     */
    @Query("SELECT * FROM entries WHERE customerId = :customerId ORDER BY time DESC")
    fun observeEntries(customerId: String): Flow<List<EntryEntity>>

    @Query("SELECT * FROM sub_entries WHERE entryId = :entryId ORDER BY time DESC")
    fun observeSubEntries(entryId: String): Flow<List<SubEntryEntity>>

    @Query("SELECT * FROM payments WHERE subEntryId = :subEntryId ORDER BY time DESC")
    fun observePayments(subEntryId: String): Flow<List<PaymentEntity>>

    // ---- One-shot reads ----
    @Query("SELECT * FROM customers") suspend fun getCustomers(): List<CustomerEntity>
    @Query("SELECT * FROM customers WHERE id = :id") suspend fun getCustomer(id: String): CustomerEntity?
    @Query("SELECT * FROM entries") suspend fun getAllEntries(): List<EntryEntity>
    @Query("SELECT * FROM entries WHERE customerId = :customerId") suspend fun getEntries(customerId: String): List<EntryEntity>
    @Query("SELECT * FROM sub_entries") suspend fun getAllSubEntries(): List<SubEntryEntity>
    @Query("SELECT * FROM sub_entries WHERE entryId = :entryId") suspend fun getSubEntries(entryId: String): List<SubEntryEntity>
    @Query("SELECT * FROM payments") suspend fun getAllPayments(): List<PaymentEntity>
    @Query("SELECT * FROM payments WHERE subEntryId = :subEntryId") suspend fun getPayments(subEntryId: String): List<PaymentEntity>

    // ---- Upserts ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCustomers(items: List<CustomerEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntries(items: List<EntryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSubEntries(items: List<SubEntryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPayments(items: List<PaymentEntity>)

    // ---- Hard delete by id ----
    @Query("DELETE FROM customers WHERE id = :id") suspend fun deleteCustomer(id: String)
    @Query("DELETE FROM entries WHERE id = :id") suspend fun deleteEntry(id: String)
    @Query("DELETE FROM sub_entries WHERE id = :id") suspend fun deleteSubEntry(id: String)
    @Query("DELETE FROM payments WHERE id = :id") suspend fun deletePayment(id: String)

    // ---- Shop: stock ----
    @Query("SELECT * FROM shop_stock ORDER BY time DESC")
    fun observeStock(): Flow<List<StockEntity>>

    @Query("SELECT * FROM shop_stock")
    suspend fun getStock(): List<StockEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStock(items: List<StockEntity>)

    @Query("DELETE FROM shop_stock WHERE id = :id") suspend fun deleteStock(id: String)

    // ---- Shop: invoices (bills) ----
    @Query("SELECT * FROM shop_invoices ORDER BY time DESC")
    fun observeInvoices(): Flow<List<InvoiceEntity>>

    @Query("SELECT * FROM shop_invoices")
    suspend fun getInvoices(): List<InvoiceEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertInvoices(items: List<InvoiceEntity>)

    @Query("DELETE FROM shop_invoices WHERE id = :id") suspend fun deleteInvoice(id: String)

    // ---- Shop: metal rates ----
    @Query("SELECT * FROM shop_rates")
    fun observeRates(): Flow<List<RateEntity>>

    @Query("SELECT * FROM shop_rates")
    suspend fun getRates(): List<RateEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRates(items: List<RateEntity>)

    // ---- Shop: typed records ----
    @Query("SELECT * FROM shop_records")
    fun observeRecords(): Flow<List<RecordEntity>>

    @Query("SELECT * FROM shop_records")
    suspend fun getRecords(): List<RecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecords(items: List<RecordEntity>)

    /**
     * Removes every row whose id appears in the list; ids with no matching row are ignored.
     */
    @Query("DELETE FROM shop_records WHERE id IN (:ids)") suspend fun deleteRecords(ids: List<String>)
}
