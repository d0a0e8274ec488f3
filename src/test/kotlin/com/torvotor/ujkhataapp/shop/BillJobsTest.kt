/*
 * Shared helpers for the shop job tests in this package, written on any Compose test rule over
 * MainActivity, plus one end-to-end test of the sale-bill editor. openShop answers the first-use
 * GST question, and seedStock and seedBill write through the activity's ShopViewModel on the UI
 * thread, then poll its state until the data is back. field, type and click find controls by their
 * text. The test builds a bill from a stock piece, a custom item, old gold, a discount and a UPI
 * payment. It then checks the saved bill, the sold stock and the free trial's bill limit.
 */
package com.torvotor.ujkhataapp.shop

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.core.utils.FreeUsage
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.presentation.shop.ShopViewModel
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The star projection lets these extensions apply to any compose rule whose activity is
 * MainActivity.
 */
typealias ShopRule = AndroidComposeTestRule<*, MainActivity>

/** Answers the first-use GST question and returns the activity's ShopViewModel once its book has loaded. */
internal fun ShopRule.openShop() {
    // Waits for the question before tapping; Today's sales then marks the shop's home as loaded.
    waitForText("Yes, with GST")
    onNodeWithText("Yes, with GST").performClick()
    waitForText("Today's sales")
}

/** The current activity's ShopViewModel (read each time: the activity may be recreated). */
internal val ShopRule.vm: ShopViewModel get() = ViewModelProvider(activity)[ShopViewModel::class.java]

/** Puts a 22K piece in stock (and today's 22K rate) through the ViewModel, as the stock form would. */
internal fun ShopRule.seedStock(tag: String, name: String, grams: Double = 5.0): StockItem {
    // Every seeded piece is 22K with a predictable id of stock-<tag>.
    val item = StockItem(id = "stock-$tag", tagNo = tag, name = name, purity = "22K", grossWeight = grams)
    runOnUiThread {
        // Sets the 22K rate to 6000, the same rate customLine uses.
        vm.saveRates(mapOf("22K" to 6000.0))
        vm.saveStock(item)
    }
    // Waits until both the piece and the 22K rate are in the state.
    waitUntil(10_000) { vm.state.value.stock.any { it.tagNo == tag } && vm.state.value.rates["22K"] != null }
    // Returns the piece as read back from the state, not the object passed in.
    return vm.state.value.stock.first { it.tagNo == tag }
}

/** Saves a bill through the ViewModel (as the editor does) and waits for it to load back. */
internal fun ShopRule.seedBill(inv: Invoice): Invoice {
    // runOnUiThread hands back the id that saveInvoice returns.
    val id = runOnUiThread { vm.saveInvoice(inv) }
    waitUntil(10_000) { vm.invoice(id) != null }
    // The loaded copy carries the number the ViewModel gave it, so callers can read displayNumber
    // from it.
    return vm.invoice(id)!!
}

/**
 * An editable node whose text contains the label as a substring.
 */
internal fun ShopRule.field(label: String) = onNode(hasSetTextAction() and hasText(label, substring = true))

/** Scrolls the node into view where it lies in a scrolling list; elsewhere leaves it. */
internal fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

internal fun ShopRule.type(label: String, text: String) = field(label).scrolled().performTextReplacement(text)

/**
 * Waits for the exact text (or a substring of it), then scrolls the last match in the unmerged
 * tree into view and taps it.
 */
internal fun ShopRule.click(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    waitForText(text, substring, timeoutMs)
    onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onLast().scrolled().performClick()
}

/**
 * A custom line with no stock link: net weight equals gross and the rate is 6000.
 */
internal fun customLine(desc: String, amountGrams: Double = 2.0) =
    InvoiceLine(description = desc, purity = "22K", grossWeight = amountGrams, netWeight = amountGrams, rate = 6000.0)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class BillJobsTest {
    // The nano-time suffix gives each test run a different email.
    @get:Rule(order = 0) val app = AppStart(email = "bill-${System.nanoTime()}@example.com", shop = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun j42_newSaleBill_savesOpensDetail_marksStockSold_thenTrialLimit() {
        compose.openShop()
        val ring = compose.seedStock("T0001", "Gold ring")
        // An earlier estimate gives the name field a customer with a phone number to suggest; j43
        // shows that an estimate does not use the bill allowance.
        compose.seedBill(Invoice(kind = "ESTIMATE", customerName = "Ramesh Kumar", customerPhone = "9876543210", lines = listOf(customLine("Old est"))))

        compose.click("New bill")
        compose.waitForText("Customer name")
        compose.click("Save")
        // Saving with no items is refused with a message.
        compose.waitForText("Add at least one item.")

        compose.field("Customer name").performTextInput("Rame")
        // Typing part of the name and picking the suggestion fills in the saved phone.
        compose.click("Ramesh Kumar")
        compose.waitForText("9876543210")

        compose.click("Stock")
        compose.click("Gold ring")
        compose.click("Custom")
        compose.field("Item name").performTextInput("Chain")
        compose.field("Net weight").performTextInput("2")
        compose.click("Save item")

        compose.click("Add old gold")
        compose.field("Weight").performTextInput("1")
        compose.click("Add to bill")

        // A discount that is not a number blocks saving.
        compose.field("Discount").performTextReplacement("1x")
        compose.click("Save")
        compose.waitForText("Check the numbers.")
        compose.field("Discount").performTextReplacement("100")
        // Amount lies further down the form, hence the scroll before typing.
        compose.field("Amount").performScrollTo().performTextInput("5000")
        compose.click("UPI")

        compose.click("Preview")
        compose.waitForText("TAX INVOICE", substring = true)
        compose.click("Close")
        compose.waitUntil(5_000) { !compose.textShown("TAX INVOICE", substring = true) }
        compose.click("Save")

        compose.waitForText("INV-1", substring = true)
        // Saving the sale marks the stock piece sold.
        compose.waitUntil(10_000) { compose.vm.state.value.stock.first { it.id == ring.id }.isSold }
        val bill = compose.vm.state.value.invoices.first { it.kind == "SALE" }
        // Two lines, the stock ring and the custom chain; the old gold is kept apart in oldGold.
        assertEquals(2, bill.lines.size)
        assertEquals(1, bill.oldGold.size)
        assertEquals(100.0, bill.discount, 0.0)
        assertEquals("UPI", bill.payments.single().mode)
        assertEquals(bill.id, compose.vm.state.value.stock.first { it.id == ring.id }.soldInvoiceId)

        // The free trial's one bill is used: the next new bill shows the limit and the storage screen.
        assertTrue(!FreeUsage.canAdd(FreeUsage.Kind.BILL))
        // Goes back to the shop home before trying another bill.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.click("New bill")
        // The toast text must equal the limit message for bills.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == FreeUsage.limitMessage(FreeUsage.Kind.BILL) }
    }
}
