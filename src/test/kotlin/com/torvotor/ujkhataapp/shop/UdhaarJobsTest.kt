/*
 * Exercises the udhaar (dues) book: one card per customer for unpaid bills, searching, receiving a
 * payment, reminding by WhatsApp and phone, and sharing a bill PDF. Extension helpers on the
 * compose rule save bills through ShopViewModel as the editor would, then wait until each bill can
 * be read back. UI steps therefore see stored data, including each bill's display number.
 * UdhaarRulesTest needs no activity: it builds invoices directly and checks
 * ShopBooksCalculator.customerDues for grouping keys, totals, order and which bills it skips.
 */
package com.torvotor.ujkhataapp.shop

import com.torvotor.ujkhataapp.PdfNativesStandIn
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.core.utils.ShopDetails
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.openShopBook
import com.torvotor.ujkhataapp.presentation.shop.ShopViewModel
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Lets the helpers below extend any compose rule for MainActivity, whatever its test-rule type.
 */
private typealias URule = AndroidComposeTestRule<*, MainActivity>

/**
 * Looked up from the rule's current activity at every call.
 */
private val URule.shopVm: ShopViewModel get() = ViewModelProvider(activity)[ShopViewModel::class.java]

/**
 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
 */
private const val DAY = 86_400_000L

/** A sale bill of [rupees] (one 1 g line, no GST), [daysAgo] old, saved as the editor would. */
private fun URule.bill(name: String, phone: String, rupees: Double, daysAgo: Int): Invoice {
    // One line of 1 g net at rate [rupees] with 0% GST, so a bill of 1000.0 is due in full as
    // 1,000. Its time is set back daysAgo × DAY, an Int times a Long, computed as a Long.
    val inv = Invoice(customerName = name, customerPhone = phone, gstPercent = 0.0, time = System.currentTimeMillis() - daysAgo * DAY,
        lines = listOf(InvoiceLine(description = "Ring", purity = "22K", grossWeight = 1.0, netWeight = 1.0, rate = rupees)))
    // runOnUiThread returns the value of the block, here what saveInvoice gives back, which is
    // used as the id.
    val id = runOnUiThread { shopVm.saveInvoice(inv) }
    // The save finishes later. The wait ends when the invoice can be looked up, and the stored
    // copy is returned so callers get its display number.
    waitUntil(20_000) { shopVm.invoice(id) != null }
    return shopVm.invoice(id)!!
}

/**
 * Passes a 20-second wait to click, since screens here load from saved data.
 */
private fun URule.tap(text: String, substring: Boolean = false) = click(text, substring, 20_000)

private fun URule.search() = onNode(hasSetTextAction())   // the search field is the one text field here

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class UdhaarJobsTest {
    // Order 0 signs in a fresh shop user before the activity rule at order 1 launches
    // MainActivity.
    @get:Rule(order = 0) val app = AppStart(email = "udhaar-${System.nanoTime()}@example.com", shop = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun open() {
        compose.openShopBook("Udhaar")
        // The book must show its empty state first; each test adds its bills after this.
        compose.waitForText("No udhaar", timeoutMs = 20_000)
    }

    @Test
    fun j52_duesPerCustomer_groupedByPhoneOrName_search_expand_openBill() {
        open()
        // At 40 days old, this is the oldest bill and sets "oldest 40 days".
        val old = compose.bill("Ramesh", "98765 43210", 1000.0, 40)
        compose.bill("Ramesh Kumar", "+91 9876543210", 500.0, 2)   // same last 10 digits: one card
        compose.bill("Sita", "", 300.0, 5)
        compose.bill(" sita ", "", 200.0, 1)                        // same name, no phone: one card
        // Saved again with a payment of the full 100, so this bill owes nothing and gets no card.
        compose.bill("Paid Pal", "9000000001", 100.0, 1).let { b ->
            compose.runOnUiThread { compose.shopVm.saveInvoice(b.copy(payments = listOf(com.torvotor.ujkhataapp.data.model.InvoicePayment("p", 100.0)))) }
        }
        // Two cards, Ramesh and Sita, with two bills each make 4 bills; the paid bill is not
        // counted.
        compose.waitForText("2 customers · 4 bills", substring = true, timeoutMs = 20_000)
        compose.waitForText("oldest 40 days", substring = true)

        compose.search().performTextInput("sita")
        // Searching "sita" hides the Ramesh card. The card is titled "Ramesh Kumar" after the
        // newer of its two bills.
        compose.waitUntil(10_000) { !compose.textShown("Ramesh Kumar") }
        // Part of the phone number also finds a card.
        compose.search().performTextReplacement("98765")
        compose.waitUntil(10_000) { !compose.textShown("sita", substring = true) && compose.textShown("Ramesh Kumar") }
        compose.search().performTextReplacement("nobody")
        compose.waitForText("No match")
        compose.search().performTextReplacement("")

        compose.tap("Ramesh Kumar")
        // Opening the card lists its bills as "<display number> · …".
        compose.waitForText("${old.displayNumber} · ", substring = true)
        compose.tap("${old.displayNumber} · ", substring = true)
        // The bill detail is open when its payment action and total show.
        compose.waitUntil(20_000) { compose.textShown("Take payment") && compose.textShown("Grand total") }
    }

    @Test
    fun j53_receivePayment_spreadOldestFirst_overTotalRefused() {
        open()
        // Two bills for one phone, 1000 and 800, make 1800 due.
        val a = compose.bill("Mohan", "9811122233", 1000.0, 30)
        val b = compose.bill("Mohan", "9811122233", 800.0, 3)
        compose.tap("Mohan")
        compose.tap("Receive")
        compose.waitForText("Receive from Mohan", substring = true)
        val amount = compose.onNode(hasSetTextAction() and hasText("Amount received", substring = true))
        // 1801 is one rupee over the 1800 due, so it is refused.
        amount.performTextReplacement("1801")
        compose.waitForText("More than the total due")
        amount.performTextReplacement("1500")
        // 1500 is allowed and is spread oldest bill first.
        compose.waitUntil(10_000) { !compose.textShown("More than the total due") }
        compose.waitForText("Goes to (oldest bill first)")
        compose.tap("UPI")
        compose.tap("Save payment")
        compose.waitUntil(20_000) { compose.shopVm.invoice(b.id)!!.payments.isNotEmpty() }
        // 1500 clears the 1000 bill and pays 500 of the 800 bill.
        val pa = compose.shopVm.invoice(a.id)!!.payments.single()
        val pb = compose.shopVm.invoice(b.id)!!.payments.single()
        assertEquals(1000.0, pa.amount, 0.001)
        assertEquals(500.0, pb.amount, 0.001)
        assertEquals("UPI", pb.mode)
        assertEquals("Udhaar payment", pb.note)
        // Still due: 1800 − 1500 = 300.
        compose.waitForText("₹300", substring = true)
    }

    @Test
    fun j54_remindOnWhatsApp_andCall() {
        open()
        // Saves the shop name so the reminder text can carry it.
        ShopDetails.load(compose.activity).copy(name = "Lakshmi Jewellers").save(compose.activity)
        val b = compose.bill("Gopal", "98111 22244", 1000.0, 3)
        compose.tap("Gopal")
        compose.tap("Remind")
        compose.waitForIdle()
        val wa = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wa.action)
        val url = wa.data.toString()
        // "98111 22244" becomes digits only with a 91 prefix: 919811122244.
        assertTrue(url, url.startsWith("https://wa.me/919811122244?text="))
        val text = Uri.parse(url).getQueryParameter("text")!!
        assertTrue(text, text.contains("Lakshmi Jewellers") && text.contains(b.displayNumber) && text.contains("1,000"))

        compose.tap("Call")
        compose.waitForIdle()
        val dial = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent keeps the number as stored, with the space URL-encoded as %20.
        assertEquals("tel:98111%2022244", dial.data.toString())
    }

    // Expands the customer card, opens the given bill, and waits for its detail.
    private fun openBill(name: String, bill: Invoice) {
        compose.tap(name)
        compose.tap("${bill.displayNumber} · ", substring = true)
        compose.waitUntil(20_000) { compose.textShown("Grand total") }
    }

    @Test
    fun j50_billDetail_remindsItsDueOnWhatsApp() {
        open()
        ShopDetails.load(compose.activity).copy(name = "Lakshmi Jewellers").save(compose.activity)
        val b = compose.bill("Hari", "9811122255", 1000.0, 3)
        compose.tap("Hari")
        compose.tap("Oldest bill")                           // the card's customer action opens a registered route
        compose.waitUntil(20_000) { compose.textShown("Grand total") }
        compose.tap("Remind")
        compose.waitForIdle()
        val wa = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertTrue(wa.data.toString(), wa.data.toString().contains("919811122255"))
        // Falls back to the whole URI when it has no "text" parameter.
        val text = wa.data!!.getQueryParameter("text") ?: wa.data.toString()
        assertTrue(text, text.contains("Lakshmi Jewellers") && text.contains(b.displayNumber) && text.contains("1,000"))
    }

    @Test
    @Config(shadows = [PdfNativesStandIn::class])
    fun j48_shareBillPdf_savesShopDetails() {
        open()
        val b = compose.bill("Kiran", "9811122266", 1000.0, 3)
        openBill("Kiran", b)
        compose.tap("Share")
        compose.waitForText("Share bill")
        // The sheet's fields are filled so the test can check they are saved to ShopDetails.
        compose.onNode(hasSetTextAction() and hasText("Shop name *", substring = true)).performTextReplacement("Lakshmi Jewellers")
        compose.onNode(hasSetTextAction() and hasText("Your GSTIN", substring = true)).performTextReplacement("08AAAAA0000A1Z5")
        compose.tap("Share PDF")
        // The PDF is made before the chooser starts, so the test waits for the started activity.
        compose.waitUntil(20_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(b.displayNumber))
        assertEquals("Lakshmi Jewellers", ShopDetails.load(compose.activity).name)
        assertEquals("08AAAAA0000A1Z5", ShopDetails.load(compose.activity).gstin)
        // A non-empty file under receipts shows the PDF was written to the cache.
        val pdfs = java.io.File(compose.activity.cacheDir, "receipts").listFiles().orEmpty()
        assertTrue(pdfs.any { it.length() > 0 })
        // The sheet closes after sharing.
        compose.waitUntil(10_000) { !compose.textShown("Share bill") }
    }
}

/** The rule the udhaar book rests on: which bills count and how they roll up per customer. */
class UdhaarRulesTest {
    /**
     * The id joins name and time so every test invoice differs, and a payment is added only when
     * paid > 0.
     */
    private fun inv(name: String, phone: String, rupees: Double, time: Long, kind: String = "SALE", paid: Double = 0.0) =
        Invoice(id = "$name$time", kind = kind, customerName = name, customerPhone = phone, gstPercent = 0.0, time = time,
            lines = listOf(InvoiceLine(description = "Ring", purity = "22K", grossWeight = 1.0, netWeight = 1.0, rate = rupees)),
            payments = if (paid > 0) listOf(com.torvotor.ujkhataapp.data.model.InvoicePayment("p", paid)) else emptyList())

    @Test
    fun customerDuesGroupByLastTenDigitsElseByName_skipPaidAndEstimates() {
        val dues = com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator.customerDues(listOf(
            inv("Ramesh", "098765 43210", 1000.0, 3),
            inv("Ramesh Kumar", "", 400.0, 5),             // no phone: a card of its own, by name
            inv("R. Kumar", "+91 98765-43210", 500.0, 4),  // same last 10 digits as the first
            inv("Asha", "12345", 300.0, 1),                // too short for a phone key: by name
            inv(" asha", "", 200.0, 2),
            inv("Asha", "", 900.0, 6, kind = "ESTIMATE"),
            inv("Paid", "9000000001", 100.0, 7, paid = 100.0),
        ))
        // Keys are "p:" plus the last ten digits of a long enough phone, else "n:" plus the
        // trimmed lower-case name. Totals are Ramesh 1000+500 = 1500, asha 300+200 = 500 (the
        // estimate is skipped), and ramesh kumar 400; the paid bill is dropped.
        assertEquals(listOf("p:9876543210", "n:asha", "n:ramesh kumar"), dues.map { it.key })   // biggest total first
        val ramesh = dues[0]
        assertEquals(1500.0, ramesh.total, 0.0)
        assertEquals("R. Kumar", ramesh.name)                 // the newest bill's name
        // The phone is the newest bill's, as written, not the key's digits.
        assertEquals("+91 98765-43210", ramesh.phone)
        // A card's bills run oldest first: times 3 then 4.
        assertEquals(listOf(3L, 4L), ramesh.bills.map { it.invoice.time })
        assertEquals(3L, ramesh.lastTime)                     // the oldest bill's time
        assertEquals(500.0, dues[1].total, 0.0)
    }
}
