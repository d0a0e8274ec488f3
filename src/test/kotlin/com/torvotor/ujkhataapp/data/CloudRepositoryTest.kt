/*
 * Exercises the Firestore-backed repository end to end under Robolectric, reading every result
 * back through its observe flows rather than through the write calls. Each test signs in a fresh
 * user through the AppStart rule, starts collecting a flow with watch, writes through the
 * repository, then spins the main looper with idleMainUntil until the collected list shows the
 * change. The ledger test walks customer, entry, loan and payment in that order, since each later
 * write needs the ids read back from the earlier list. The shop test saves a bill together with
 * the stock it sells.
 */
package com.torvotor.ujkhataapp.data

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.OldGoldLine
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.StockStatus
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.data.repository.FirestoreKhataRepository
import com.torvotor.ujkhataapp.idleMainUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class CloudRepositoryTest {
    /**
     * A random address gives each run its own user, so lists start empty and the single() reads
     * below see only this test's rows.
     */
    @get:Rule val app = AppStart(email = "cloud-${UUID.randomUUID()}@example.com")
    /**
     * Lazy, so the repository is built inside the test body, after the rule's setup has run.
     */
    private val repo by lazy { FirestoreKhataRepository(ApplicationProvider.getApplicationContext()) }
    /**
     * Collectors run off the main looper that idleMainUntil drives; the supervisor job keeps one
     * failed collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stops the collectors so none outlives the test.
     */
    @After fun stop() = scope.cancel()

    /** The latest list a repository flow has delivered (the stand-in's listeners answer on the main looper). */
    private fun <T> watch(flow: Flow<List<T>>) = AtomicReference<List<T>?>().also { ref ->
        scope.launch { flow.collect { ref.set(it) } }
        idleMainUntil { ref.get() != null } // a listener answers once on registration
    }

    @Test
    fun ledgerRoundTripSeenThroughListeners() {
        val customers = watch(repo.observeCustomers())
        repo.upsertCustomer(Customer(customerName = "Ram Lal", number = "9876543210"))
        idleMainUntil { customers.get()!!.size == 1 }
        // The customer was written without an id; the one the repository gave it is read back
        // here.
        val cid = customers.get()!!.single().id

        val entries = watch(repo.observeEntries(cid))
        repo.upsertEntry(cid, Entry(amount = 50_000.0, jewellery = "Chain", weightGrams = 10.0, pieces = 2))
        idleMainUntil { entries.get()!!.size == 1 }
        val entry = entries.get()!!.single()
        assertEquals(listOf(50_000.0, 10.0), listOf(entry.amount, entry.weightGrams))
        assertEquals(2, entry.pieces)

        val loans = watch(repo.observeSubEntries(cid, entry.id))
        // The rate is passed beside the loan, which carries none, and comes back on the stored
        // loan as 2.5.
        repo.upsertSubEntry(cid, entry.id, SubEntry(amount = 50_000.0, compoundingMonths = 6, time = 1_000L), interestRate = 2.5)
        idleMainUntil { loans.get()!!.size == 1 }
        val loan = loans.get()!!.single()
        assertEquals(listOf(50_000.0, 2.5), listOf(loan.amount, loan.interestRate))
        assertEquals(6, loan.compoundingMonths)

        val payments = watch(repo.observePayments(cid, entry.id, loan.id))
        repo.addPayment(cid, entry.id, Payment(subEntryId = loan.id, amount = 1_500.0, note = "cash", time = 2_000L))
        idleMainUntil { payments.get()!!.size == 1 }
        val payment = payments.get()!!.single()
        // Whole-object equality checks every field, with the repository's id taken from the
        // read-back payment.
        assertEquals(Payment(payment.id, loan.id, 1_500.0, "cash", 2_000L), payment)
        // Stored where the app's paths say, and read back one-shot too.
        assertEquals(1, FirebaseFirestore.getInstance()
            .collection("users/${app.uid}/Khata/$cid/entries/${entry.id}/subEntries/${loan.id}/payments").get().result.documents.size)
        assertEquals(listOf(payment), runBlocking { repo.getPayments(cid, entry.id, loan.id) })

        repo.deletePayment(cid, entry.id, loan.id, payment.id)
        idleMainUntil { payments.get()!!.isEmpty() }
    }

    @Test
    fun billWithItsStockSeenThroughListeners() {
        val ring = StockItem(id = "st1", tagNo = "T1", name = "Ring", purity = "22K", grossWeight = 12.0, stoneWeight = 2.0,
            makingValue = 500.0, stoneCharges = 1_000.0, time = 1_000L)
        val stock = watch(repo.observeStock())
        val invoices = watch(repo.observeInvoices())
        repo.upsertStock(ring)
        idleMainUntil { stock.get() == listOf(ring) }

        val bill = Invoice(id = "i1", number = 7, customerName = "Sita", lines = listOf(ShopCalculator.lineFromStock(ring, 6_000.0)),
            oldGold = listOf(OldGoldLine("Old chain", "22K", 5.0, 6_000.0, 2.0)), discount = 1_000.0,
            payments = listOf(InvoicePayment("pay1", 20_000.0, "UPI", "", 3_000L)), time = 3_000L)
        repo.saveInvoice(bill, listOf(ring.copy(status = StockStatus.SOLD, soldInvoiceId = "i1")))
        idleMainUntil { invoices.get()!!.isNotEmpty() && stock.get()!!.single().isSold }
        assertEquals(bill, invoices.get()!!.single())
        assertEquals("i1", stock.get()!!.single().soldInvoiceId)
        // Totals recomputed from the stored bill match the original's, so every field they depend
        // on survived the round trip.
        assertEquals(ShopCalculator.totals(bill), ShopCalculator.totals(invoices.get()!!.single()))

        // Deleting the bill puts the ring back in stock in the same write.
        repo.deleteInvoice("i1", listOf(ring))
        // Equality with the original ring means the sold status and invoice id were cleared.
        idleMainUntil { invoices.get()!!.isEmpty() && stock.get() == listOf(ring) }
    }
}
