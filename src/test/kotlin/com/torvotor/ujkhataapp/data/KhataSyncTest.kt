/*
 * Tests KhataSync.copy between a local Room-backed repository and the Firestore one, and between
 * two local ones. It checks both the CopyResult counts that copy returns and what the target
 * exports afterwards. Each side is filled with importAll, so rows carry chosen updatedAt values. A
 * source row older than the target's copy is skipped, one of equal or newer age is written, and
 * loan rows are judged on their own rather than through their customer.
 */
package com.torvotor.ujkhataapp.data

import androidx.test.core.app.ApplicationProvider
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.data.local.KhataDatabase
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.MetalRate
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.ShopRecord
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.data.repository.CopyResult
import com.torvotor.ujkhataapp.data.repository.EntryRow
import com.torvotor.ujkhataapp.data.repository.FirestoreKhataRepository
import com.torvotor.ujkhataapp.data.repository.KhataSnapshot
import com.torvotor.ujkhataapp.data.repository.KhataSync
import com.torvotor.ujkhataapp.data.repository.LocalKhataRepository
import com.torvotor.ujkhataapp.data.repository.PaymentRow
import com.torvotor.ujkhataapp.data.repository.SubEntryRow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class KhataSyncTest {
    @get:Rule val app = AppStart(email = "sync-${UUID.randomUUID()}@example.com")

    @Test
    fun copyLocalToCloudAndBackKeepsTheNewerRow() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The phone's database is opened per user id, here the signed-in user's.
        val local = LocalKhataRepository(KhataDatabase.forUser(context, app.uid))
        val cloud = FirestoreKhataRepository(context)
        // The phone holds an old edit of c1 and a loan of c2; the cloud holds a newer c1 and a newer ring.
        local.importAll(KhataSnapshot(
            customers = listOf(Customer(id = "c1", customerName = "Old name", updatedAt = 100), Customer(id = "c2", customerName = "Sita", updatedAt = 100)),
            entries = listOf(EntryRow("c2", Entry(id = "e1", amount = 40_000.0, updatedAt = 100))),
            subEntries = listOf(SubEntryRow("c2", "e1", SubEntry(id = "s1", amount = 40_000.0, interestRate = 2.0, updatedAt = 100))),
            payments = listOf(PaymentRow("c2", "e1", Payment(id = "p1", subEntryId = "s1", amount = 800.0))),
            stock = listOf(StockItem(id = "st1", name = "Ring", updatedAt = 100)),
            invoices = listOf(Invoice(id = "i1", number = 1, updatedAt = 100)),
            rates = listOf(MetalRate("22K", 6_000.0, updatedAt = 100)),
            records = listOf(ShopRecord(id = "r1", kind = "ORDER", data = "{}", updatedAt = 100)),
        ))
        cloud.importAll(KhataSnapshot(
            customers = listOf(Customer(id = "c1", customerName = "New name", updatedAt = 200)),
            entries = emptyList(), subEntries = emptyList(), payments = emptyList(),
            stock = listOf(StockItem(id = "st1", name = "Ring (re-weighed)", updatedAt = 300)),
        ))

        // Up: everything but the older c1 and the older ring goes to the cloud.
        assertEquals(CopyResult(1, 1, 1, 1, stock = 0, invoices = 1, records = 1), KhataSync.copy(local, cloud))
        val up = cloud.exportAll()
        // c1 keeps the cloud's newer name.
        assertEquals(listOf("New name", "Sita"), up.customers.map { it.customerName })
        assertEquals("Ring (re-weighed)", up.stock.single().name)
        assertEquals(PaymentRow("c2", "e1", Payment(id = "p1", subEntryId = "s1", amount = 800.0)), up.payments.single())
        assertEquals(6_000.0, up.rates.single().ratePerGram, 0.0)

        // Down: the cloud's newer c1 and ring replace the phone's; rows of equal age are taken again,
        // a payment already on the phone is not.
        assertEquals(CopyResult(2, 1, 1, 0, stock = 1, invoices = 1, records = 1), KhataSync.copy(cloud, local))
        val down = local.exportAll()
        // Sorted by id so the check does not rest on the order the local export returns.
        assertEquals(listOf("New name", "Sita"), down.customers.sortedBy { it.id }.map { it.customerName })
        assertEquals("Ring (re-weighed)", down.stock.single().name)
        // The payment keeps its customer and entry ids through both copies.
        assertEquals(up.payments, down.payments)
    }

    @Test
    fun loanRowsUnderANewerCustomerAreStillCopied() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Two separate local databases under derived user ids, so no cloud is involved.
        val phone = LocalKhataRepository(KhataDatabase.forUser(context, "${app.uid}-a"))
        val other = LocalKhataRepository(KhataDatabase.forUser(context, "${app.uid}-b"))
        phone.importAll(KhataSnapshot(listOf(Customer(id = "c1", updatedAt = 100)),
            listOf(EntryRow("c1", Entry(id = "e1"))), listOf(SubEntryRow("c1", "e1", SubEntry(id = "s1"))),
            listOf(PaymentRow("c1", "e1", Payment(id = "p1", subEntryId = "s1", amount = 500.0)))))
        // The target's c1 is newer (200 over 100) and has no children.
        other.importAll(KhataSnapshot(listOf(Customer(id = "c1", updatedAt = 200)), emptyList(), emptyList(), emptyList()))

        // Only the loan rows are newer: the customer stays, the rows reported as copied are written.
        assertEquals(CopyResult(0, 1, 1, 1), KhataSync.copy(phone, other))
        // p1 is now present under c1 even though its customer was not copied.
        assertEquals(listOf("p1"), other.exportAll().payments.map { it.payment.id })
    }
}
