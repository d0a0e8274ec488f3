/*
 * Checks the Room-backed repository under Robolectric. A customer, item, loan and payment written
 * through it are read back through the observe flows, then exported to a snapshot and imported
 * into a second user's database. Each repository gets its own database under a random user id, so
 * no rows carry over between runs.
 */
package com.torvotor.ujkhataapp.data

import androidx.test.core.app.ApplicationProvider
import com.torvotor.ujkhataapp.data.local.KhataDatabase
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.data.repository.EntryRow
import com.torvotor.ujkhataapp.data.repository.KhataSnapshot
import com.torvotor.ujkhataapp.data.repository.LocalKhataRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LocalRepositoryTest {
    /** A repository over a fresh per-user database, built the way StorageViewModel.repositoryFor builds it. */
    private fun newRepo() = LocalKhataRepository(KhataDatabase.forUser(ApplicationProvider.getApplicationContext(), "u-${UUID.randomUUID()}"))

    @Test
    fun customerEntryLoanPaymentRoundTripWithExportAndImport() = runBlocking {
        val repo = newRepo()
        repo.upsertCustomer(Customer(id = "c1", customerName = "Ram Lal", number = "9876543210"))
        repo.upsertEntry("c1", Entry(id = "e1", amount = 50_000.0, jewellery = "Chain", weightGrams = 10.0, purity = "22K"))
        // The rate goes beside the loan, which carries none, and is read back on the stored loan
        // below.
        repo.upsertSubEntry("c1", "e1", SubEntry(id = "s1", amount = 50_000.0, time = 1_000L), interestRate = 2.0)
        repo.addPayment("c1", "e1", Payment(subEntryId = "s1", amount = 1_500.0, note = "cash", time = 2_000L))

        // first { isNotEmpty } skips any empty list a flow emits before the rows land; the timeout
        // turns a flow that never fills into a failure rather than a hang.
        withTimeout(10_000) {
            assertEquals("Ram Lal", repo.observeCustomers().first { it.isNotEmpty() }.single().customerName)
            assertEquals(50_000.0, repo.observeEntries("c1").first { it.isNotEmpty() }.single().amount, 0.0)
            assertEquals(2.0, repo.observeSubEntries("c1", "e1").first { it.isNotEmpty() }.single().interestRate, 0.0)
            assertEquals(1_500.0, repo.observePayments("c1", "e1", "s1").first { it.isNotEmpty() }.single().amount, 0.0)
        }
        val snap = repo.exportAll()
        assertEquals(listOf("c1"), snap.customers.map { it.id })
        assertEquals("c1", snap.entries.single().customerId)
        assertEquals(listOf("c1", "e1"), snap.subEntries.single().let { listOf(it.customerId, it.entryId) })
        // Rows carry their parents' ids; the payment's loan id sits on the payment itself.
        assertEquals(listOf("c1", "e1", "s1"), snap.payments.single().let { listOf(it.customerId, it.entryId, it.payment.subEntryId) })

        // Import into another user's database brings every row over, under the same ids.
        val other = newRepo()
        other.importAll(snap)
        // Equality of the whole snapshot shows that export, import and a second export lose
        // nothing.
        assertEquals(snap, other.exportAll())
        assertEquals("Ram Lal", other.getCustomerById("c1")?.customerName)
        assertEquals(listOf("s1"), other.getSubEntries("c1", "e1").map { it.id })
        // The getters read the same rows one-shot, without flows.
        assertEquals(1_500.0, other.getPayments("c1", "e1", "s1").single().amount, 0.0)

        // Import adds without clearing, and drops an entry whose customer is neither imported nor stored.
        other.importAll(KhataSnapshot(emptyList(), listOf(EntryRow("c1", Entry(id = "e2")), EntryRow("ghost", Entry(id = "e3"))), emptyList(), emptyList()))
        // e3 is dropped and e1 kept; sorted so the check does not rest on export order.
        assertEquals(listOf("e1", "e2"), other.exportAll().entries.map { it.entry.id }.sorted())
    }
}
