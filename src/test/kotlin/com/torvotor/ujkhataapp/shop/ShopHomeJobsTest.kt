/*
 * Drives the shop book's home dashboard, today's rates sheet and reports tab, with data saved
 * straight through ShopViewModel instead of typed into forms. Every test first answers the GST
 * question and clears FileProvider's static cache, and then waits for the dashboard's "Today's
 * sales". Saves run on the UI thread; the test then waits on a visible text or on ViewModel state
 * before asserting. opens() checks that a tile leads to its screen and returns to the dashboard,
 * so the taps can be chained one after another.
 */
package com.torvotor.ujkhataapp.shop

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.OldGoldLine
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

/** J34 dashboard, J35 today's rates, J36 reports — the shop book's HOME and REPORTS tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ShopHomeJobsTest {
    // A user of its own per test: the app keeps each user's Room database open for the whole run.
    @get:Rule(order = 0) val app = AppStart(email = "shop-${System.nanoTime()}@example.com", shop = true)
    /**
     * Rule order 0 creates the user before this rule launches MainActivity.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved again on every use, so each read sees the ShopViewModel of the live activity.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ShopViewModel::class.java]
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    /** Answers the first-use GST question and waits for the dashboard. */
    /** FileProvider keeps each authority's roots for the JVM; Robolectric gives every test a new cache dir. */
    private fun freshFileProvider() = (FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun openShop() {
        // Clears the cache before any screen can build a share URI from a root kept by an earlier
        // test.
        freshFileProvider()
        compose.waitForText("Yes, with GST")
        compose.onNodeWithText("Yes, with GST").performClick()
        compose.waitForText("Today's sales")
    }

    /**
     * Presses back on the UI thread, because the back dispatcher is touched from the test thread
     * otherwise.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Taps [tap] on the dashboard, waits for a screen showing [shows] in its place, and comes back. */
    private fun opens(tap: String, shows: String) {
        // Clicks the first node with the tile's text, in case the same text also appears
        // elsewhere.
        compose.onAllNodesWithText(tap)[0].performClick()
        // Requires both that the dashboard is gone and that the target text is shown, so a text
        // that also appears on the dashboard cannot pass on its own.
        compose.waitUntil(10_000) { !compose.textShown("Today's sales") && compose.textShown(shows) }
        back()
        compose.waitForText("Today's sales")
    }

    @Test fun dashboardShowsTodayAndOpensItsTilesActionsBooksAndBills() {
        openShop()
        // Saves on the UI thread; the wait below holds until the dashboard shows the new bill.
        compose.runOnUiThread {
            vm.saveStock(StockItem(tagNo = "T0001", name = "Ring", purity = "22K", grossWeight = 5.0))
            vm.saveInvoice(Invoice(
                customerName = "Asha", gstPercent = 0.0,
                lines = listOf(InvoiceLine(description = "Chain", category = "Chain", purity = "22K", netWeight = 10.0, rate = 6000.0)),
                payments = listOf(InvoicePayment("p1", 20000.0, "Cash", "", System.currentTimeMillis())),
            ))
        }
        compose.waitForText("Asha")
        // The sale is 10 g × 6000 = ₹60,000, with ₹20,000 paid. That leaves ₹40,000 due on one
        // pending bill, and the ring is the one piece in stock.
        listOf("₹60,000", "1 bill", "₹20,000", "1 bill pending", "1 pcs", "Due ₹40,000").forEach {
            assertTrue("dashboard lacks $it", compose.textShown(it))
        }
        // In-stock tile → STOCK tab
        compose.onNodeWithText("In stock").performClick()
        // The stock tab is recognised by its barcode scan action.
        compose.waitForText("Scan Barcode")
        compose.onNodeWithText("Home").performClick()
        compose.waitForText("Today's sales")
        // Each call opens one dashboard entry and returns to the dashboard before the next call.
        opens("Dues (udhaar)", "Udhaar (Credit)")
        opens("Purchases", "Purchases")
        opens("Orders", "Orders & Repairs")
        opens("Karigars", "Karigar Accounts")
        opens("Stock count", "Stock Audit")
        opens("Asha", "INV-1")
        opens("Estimate", "New estimate")
        // Robolectric starts no manifest provider or component discovery: start ML Kit as its MlKitInitProvider does.
        MlKitContext.initializeIfNeeded(compose.activity.applicationContext, listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
        // Scan & bill needs ML Kit started, hence the call just above.
        opens("Scan & bill", "New bill")
        opens("New bill", "New bill")
        // Add stock is tapped last, with no return, so the test ends on the item form.
        compose.onNodeWithText("Add stock").performClick()
        compose.waitForText("Item name *")
    }

    @Test fun ratesSheetSavesPerGramRatesAndStockPricesFollow() {
        openShop()
        compose.runOnUiThread {
            // A fixed-making 22K piece whose price can only be shown once a 22K rate exists.
            vm.saveStock(StockItem(tagNo = "T0001", name = "Kada", category = "Bangle", purity = "22K", grossWeight = 10.0, makingType = "FIXED", makingValue = 500.0))
        }
        // With no rates saved yet, the dashboard shows "Not set yet".
        compose.waitForText("Not set yet")
        compose.onNodeWithText("Today's rates").performClick()
        compose.waitForText("Save Rates")
        // 24K is entered per 10 g, so 70000 means 7000 per gram.
        compose.onNodeWithText("24K — per 10 g").performTextInput("70000")
        compose.onNodeWithText("Derive from 24K using standard purity factors").performClick()
        // Deriving fills 22K with 7000 × 10 × 0.916 = 64120 per 10 g.
        compose.onNode(hasText("22K — per 10 g") and hasText("64120")).assertExists()
        compose.onNodeWithText("Silver — per kg").performScrollTo().performTextInput("90000")
        compose.onNode(hasText("Save Rates") and hasClickAction()).performScrollTo().performClick()
        // Saving is done once the stored 22K per-gram rate reaches 64120 / 10 = 6412.
        compose.waitUntil(10_000) { vm.state.value.rates["22K"] == 6412.0 }
        val rates = vm.state.value.rates
        assertEquals(7000.0, rates["24K"]!!, 0.0)
        // 18K is derived as 7000 × 0.75 = 5250 per gram.
        assertEquals(5250.0, rates["18K"]!!, 0.0)
        // Silver is entered per kg, so 90000 / 1000 = 90 per gram.
        assertEquals(90.0, rates["Silver"]!!, 0.0)
        // Silver Desi is stored as 0 because it was left empty, and deriving from 24K does not
        // fill it.
        assertEquals(0.0, rates["Silver Desi"]!!, 0.0)
        compose.waitForText("₹70,000")
        assertTrue(compose.textShown("₹90,000"))
        compose.onNodeWithText("Stock").performClick()
        compose.waitForText("₹64,620") // 10 g × 6412 + 500 making
    }

    @Test fun reportsTabShowsMonthFiguresDuesAgeingAndCategories() {
        openShop()
        val now = System.currentTimeMillis()
        compose.runOnUiThread {
            // Unsold stock aged 70 and 50 days, a 1.5 g 18K stud, and a sold piece that the ageing
            // counts must skip.
            vm.saveStock(StockItem(tagNo = "A", name = "Old", purity = "22K", grossWeight = 10.0, time = now - 70 * day))
            vm.saveStock(StockItem(tagNo = "B", name = "Older", purity = "22K", grossWeight = 10.0, time = now - 50 * day))
            vm.saveStock(StockItem(tagNo = "C", name = "Stud", purity = "18K", grossWeight = 1.5))
            vm.saveStock(StockItem(tagNo = "D", name = "Gone", purity = "22K", grossWeight = 10.0, status = "SOLD", time = now - 80 * day))
            vm.saveInvoice(Invoice(
                customerName = "Ravi", gstPercent = 3.0,
                lines = listOf(InvoiceLine(description = "Ring", category = "Ring", purity = "22K", netWeight = 10.0, rate = 6000.0, costPrice = 50000.0)),
                oldGold = listOf(OldGoldLine("Old chain", "22K", 2.0, 6000.0, 0.0)),
                payments = listOf(InvoicePayment("p1", 30000.0, "Cash", "", now)),
            ))
            // The estimate's Coin line must not be counted as a sale or as a category.
            vm.saveInvoice(Invoice(kind = "ESTIMATE", lines = listOf(InvoiceLine(category = "Coin", netWeight = 5.0, rate = 6000.0))))
        }
        // Waits until both saves have reached state before opening Reports.
        compose.waitUntil(10_000) { vm.state.value.invoices.size == 2 && vm.state.value.stock.size == 4 }
        compose.onNodeWithText("Reports").performClick()
        compose.waitForText("Stock status")
        // Sales 60000 + 3% GST − 12000 old gold; 10000 profit over cost; 49800 − 30000 still due.
        listOf("₹49,800", "₹30,000", "₹1,800", "₹10,000", "₹12,000", "2.000 g", "₹19,800", "Ring", "₹60,000").forEach {
            assertTrue("reports lack $it", compose.textShown(it))
        }
        // The only Coin line is on the estimate, so its absence shows estimates are left out.
        assertTrue("an estimate counted as a sale", !compose.textShown("Coin"))
        // One piece 60+ days, one 45–60 days, one purity under 2 g; the sold piece doesn't count.
        assertEquals(3, compose.onAllNodesWithText("1 pcs").fetchSemanticsNodes().size)
    }
}
