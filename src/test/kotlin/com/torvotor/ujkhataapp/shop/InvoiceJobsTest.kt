/*
 * Robolectric Compose tests of the shop's bills: estimates, turning an estimate into a sale bill,
 * editing a saved bill, the Bills tab filters, and the detail and preview. They also cover taking
 * and removing a payment, deleting a bill, and numbering per kind. The tests rely on the helpers
 * in BillJobsTest.kt to open the shop and to seed stock and bills through ShopViewModel. They then
 * act on the screen and check both what is shown and the ViewModel's state. Lines made by
 * stockLine link bills to stock, and checks on a piece's isSold and soldInvoiceId show when a bill
 * has sold or released it.
 */
package com.torvotor.ujkhataapp.shop

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.core.utils.FreeUsage
import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class InvoiceJobsTest {
    /**
     * A different email per run, as in BillJobsTest.
     */
    @get:Rule(order = 0) val app = AppStart(email = "inv-${System.nanoTime()}@example.com", shop = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A line tied to a stock piece by id and tag; net weight equals gross and the rate is 6000.
     */
    private fun stockLine(item: StockItem) = InvoiceLine(
        stockId = item.id, tagNo = item.tagNo, description = item.name, purity = "22K",
        grossWeight = item.grossWeight, netWeight = item.grossWeight, rate = 6000.0,
    )

    /**
     * Reads the piece from the current state on every call, and fails if it is gone.
     */
    private fun stock(id: String) = compose.vm.state.value.stock.first { it.id == id }

    /** Opens the Bills tab and taps the first clickable node with [text] (filter chips sit first). */
    private fun billsTab(vararg tap: String) {
        compose.click("Bills")
        tap.forEach {
            compose.waitForText(it)
            // Uses the merged tree, so a chip's text and its click action sit on one node; the
            // first match is taken.
            compose.onAllNodes(hasText(it) and hasClickAction(), useUnmergedTree = false).onFirst().performClick()
        }
    }

    /** Opens a bill's detail from the Bills tab by its customer's name. */
    private fun openBill(customer: String) {
        billsTab()
        compose.click(customer)
        // The detail shows one of these depending on the bill: an amount due, an estimate, or paid
        // in full.
        compose.waitUntil(10_000) { compose.textShown("Due ", substring = true) || compose.textShown("Estimate") || compose.textShown("Paid in full") }
    }

    @Test
    fun j43_estimate_numberedEst_sellsNoStock() {
        compose.openShop()
        val ring = compose.seedStock("T0001", "Gold ring")
        compose.click("Estimate")
        compose.waitForText("Customer name")
        compose.field("Customer name").performTextInput("Suresh")
        compose.click("Stock")
        compose.click("Gold ring")
        compose.click("Save")
        compose.waitForText("EST-1", substring = true)
        val est = compose.vm.state.value.invoices.single()
        assertTrue(est.isEstimate)
        // Estimates are numbered on their own, starting at 1.
        assertEquals(1, est.number)
        // An estimate leaves its stock piece unsold.
        assertFalse(stock(ring.id).isSold)
        // The estimate used its own trial allowance, not the bill's.
        assertFalse(FreeUsage.canAdd(FreeUsage.Kind.ESTIMATE))
        assertTrue(FreeUsage.canAdd(FreeUsage.Kind.BILL))
    }

    @Test
    fun j44_estimateMadeIntoSaleBill_estimateKept() {
        compose.openShop()
        compose.seedBill(Invoice(kind = "ESTIMATE", customerName = "Mohan Lal", lines = listOf(customLine("Bangle"))))
        openBill("Mohan Lal")
        compose.click("Make sale bill")
        compose.waitForText("Customer name")
        // Saves the prefilled copy unchanged.
        compose.click("Save")
        compose.waitForText("INV-1", substring = true)
        val all = compose.vm.state.value.invoices
        // The sale bill is a new invoice, and the estimate stays.
        assertEquals(2, all.size)
        val sale = all.single { !it.isEstimate }
        assertEquals("Mohan Lal", sale.customerName)
        assertEquals("Bangle", sale.lines.single().description)
        assertTrue(all.any { it.isEstimate && it.number == 1 })
    }

    @Test
    fun j45_editSavedBill_resyncsStock() {
        compose.openShop()
        val ring = compose.seedStock("T0001", "Gold ring")
        val chain = compose.seedStock("T0002", "Gold chain")
        val bill = compose.seedBill(Invoice(customerName = "Geeta Devi", lines = listOf(stockLine(ring))))
        // The seeded sale has already sold the ring.
        compose.waitUntil(10_000) { stock(ring.id).isSold }
        openBill("Geeta Devi")
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitForText("Customer name")
        compose.click("Stock")
        compose.click("Gold chain")
        compose.click("Save")
        // The edit adds the chain as a second line, and the save marks it sold.
        compose.waitUntil(15_000) { compose.vm.invoice(bill.id)?.lines?.size == 2 && stock(chain.id).isSold }
        assertEquals(bill.id, stock(chain.id).soldInvoiceId)
        // The edit changes the bill in place: there is still one invoice, with the same number.
        assertEquals(1, compose.vm.state.value.invoices.size)
        assertEquals(bill.number, compose.vm.invoice(bill.id)!!.number)
    }

    @Test
    fun j46_billsTabFilters() {
        compose.openShop()
        compose.seedBill(Invoice(kind = "ESTIMATE", customerName = "Est Person", lines = listOf(customLine("A"))))
        compose.seedBill(Invoice(customerName = "Due Person", lines = listOf(customLine("B"))))
        val paid = Invoice(customerName = "Paid Person", lines = listOf(customLine("C")))
        val total = ShopCalculator.totals(paid).grandTotal
        // A payment of exactly the grand total makes this bill the paid one.
        compose.seedBill(paid.copy(payments = listOf(InvoicePayment("p1", total, "Cash", "", 1L))))

        billsTab()
        listOf("Est Person", "Due Person", "Paid Person").forEach { compose.waitForText(it) }
        // Applies a filter, waits until only one of the three names shows, and checks that it is
        // the expected one.
        fun only(filter: String, name: String) {
            billsTab(filter)
            compose.waitUntil(10_000) { listOf("Est Person", "Due Person", "Paid Person").count { compose.textShown(it) } == 1 }
            assertTrue(compose.textShown(name))
        }
        only("Due", "Due Person")
        only("Paid", "Paid Person")
        only("Estimates", "Est Person")
        billsTab("All")
        // All brings back all three.
        compose.waitUntil(10_000) { listOf("Est Person", "Due Person", "Paid Person").all { compose.textShown(it) } }
    }

    @Test
    fun j47_billDetailAndPreview() {
        compose.openShop()
        val bill = compose.seedBill(Invoice(customerName = "Preview Person", customerPhone = "9812345678", lines = listOf(customLine("Necklace"))))
        openBill("Preview Person")
        compose.waitForText(bill.displayNumber)
        compose.waitForText("Necklace", substring = true)
        compose.waitForText("9812345678")
        compose.click("Preview")
        compose.waitForText("TAX INVOICE", substring = true)
        compose.click("Close")
        compose.waitUntil(5_000) { !compose.textShown("TAX INVOICE", substring = true) }
    }

    @Test
    fun j49_takePayment_thenRemoveIt_dueFollows() {
        compose.openShop()
        val bill = compose.seedBill(Invoice(customerName = "Pay Person", lines = listOf(customLine("Ring"))))
        openBill("Pay Person")
        compose.click("Take payment")
        compose.waitForText("Amount received", substring = true)
        compose.click("UPI")
        // No amount is typed, yet the bill ends paid in full, so the form's starting amount is the
        // full due.
        compose.click("Save payment")
        compose.waitUntil(15_000) { compose.vm.invoice(bill.id)?.payments?.size == 1 }
        compose.waitForText("Paid in full")
        val inv = compose.vm.invoice(bill.id)!!
        assertTrue(ShopCalculator.totals(inv).isPaid)
        assertEquals("UPI", inv.payments.single().mode)

        // The payment's row is found by its mode followed by a dot.
        compose.click("UPI ·", substring = true)
        compose.click("Remove")
        compose.waitUntil(15_000) { compose.vm.invoice(bill.id)?.payments?.isEmpty() == true }
        compose.waitForText("Due ", substring = true)
        // With the payment removed, the bill is due again.
        assertFalse(ShopCalculator.totals(compose.vm.invoice(bill.id)!!).isPaid)
    }

    @Test
    fun j51_deleteBillAfterConfirm_releasesStock() {
        compose.openShop()
        val ring = compose.seedStock("T0001", "Gold ring")
        val bill = compose.seedBill(Invoice(customerName = "Del Person", lines = listOf(stockLine(ring))))
        compose.waitUntil(10_000) { stock(ring.id).isSold }
        openBill("Del Person")
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitForText("Delete ${bill.displayNumber}?")
        compose.click("Delete")
        compose.waitUntil(15_000) { compose.vm.invoice(bill.id) == null && !stock(ring.id).isSold }
        // Deleting releases the piece: it goes back to IN_STOCK with no sold invoice id.
        assertEquals("IN_STOCK", stock(ring.id).status)
        assertEquals("", stock(ring.id).soldInvoiceId)
    }

    @Test
    fun numberingIsPerKind_kindChangeRenumbersAndSells_deleteReleasesOnlyItsStock() {
        compose.openShop()
        val ring = compose.seedStock("T0001", "Gold ring")
        val chain = compose.seedStock("T0002", "Gold chain")
        val est = compose.seedBill(Invoice(kind = "ESTIMATE", lines = listOf(stockLine(ring))))
        val sale = compose.seedBill(Invoice(lines = listOf(stockLine(chain))))
        val est2 = compose.seedBill(Invoice(kind = "ESTIMATE", lines = listOf(customLine("X"))))
        // Estimates and sales are counted apart: EST-1, INV-1, EST-2.
        assertEquals(listOf("EST-1", "INV-1", "EST-2"), listOf(est, sale, est2).map { it.displayNumber })
        assertFalse(stock(ring.id).isSold)

        // Turning the first estimate into a sale gives it the next sale number, INV-2, and sells
        // its ring.
        compose.runOnUiThread { compose.vm.saveInvoice(est.copy(kind = "SALE")) }
        compose.waitUntil(10_000) { compose.vm.invoice(est.id)?.displayNumber == "INV-2" && stock(ring.id).isSold }
        assertEquals(est.id, stock(ring.id).soldInvoiceId)

        // Deleting the first sale frees only its chain; the ring stays sold to the former
        // estimate.
        compose.runOnUiThread { compose.vm.deleteInvoice(sale) }
        compose.waitUntil(10_000) { compose.vm.invoice(sale.id) == null && !stock(chain.id).isSold }
        assertTrue(stock(ring.id).isSold)
    }
}
