/*
 * Checks old-gold and dealer purchases end to end, plus the monthly summary rule they feed. The UI
 * test records two purchases through the form and then compares the ShopViewModel's stored
 * amounts, dues and numbers with what the form produced. It then drives the list filters, edits
 * one purchase's payment and deletes the other. The plain JUnit class calls
 * ShopBooksCalculator.purchaseSummary directly with a fixed "now", so its month split does not
 * depend on when it runs.
 */
package com.torvotor.ujkhataapp.shop

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.data.model.PurchaseSource
import com.torvotor.ujkhataapp.openShopBook
import com.torvotor.ujkhataapp.presentation.shop.ShopViewModel
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric is given a 411 × 2000 dp screen, which lays out more of each list at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PurchaseJobsTest {
    /**
     * The nanoTime suffix gives each run a new user, and so an empty purchase list.
     */
    @get:Rule(order = 0) val app = AppStart(email = "purchase-${System.nanoTime()}@example.com", shop = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so the ViewModel is looked up from the current activity
     * on each use.
     */
    private val vm: ShopViewModel get() = ViewModelProvider(compose.activity)[ShopViewModel::class.java]

    private fun tap(text: String, substring: Boolean = false) = compose.click(text, substring, 20_000)

    private fun newPurchase(source: String, name: String, gross: String, touch: String, rate: String, paid: String) {
        tap("New Purchase")
        // The expected title's number is read from the ViewModel before saving, so the check holds
        // whichever number comes next.
        compose.waitForText("New Purchase · PUR-${vm.nextPurchaseNumber()}", timeoutMs = 20_000)
        tap(source)
        compose.type("Name *", name)
        compose.type("Gross weight", gross)
        compose.type("Touch", touch)
        compose.type("Fine rate / g", rate)
        compose.type("Paid now", paid)
        tap("Save Purchase")
        // Waits for the saved purchase to reach the ViewModel state before the next step reads it.
        compose.waitUntil(20_000) { vm.state.value.purchases.any { it.partyName == name } }
    }

    @Test
    fun j59_purchases_record_filter_summary_edit_delete() {
        compose.openShopBook("Purchases")
        compose.waitForText("No purchases", timeoutMs = 20_000)

        newPurchase("Customer", "Ramesh", "10", "91.6", "7000", "64120")
        newPurchase("Dealer", "Shree Bullion", "20", "100", "7000", "100000")
        // Sorted by number, the customer purchase comes first and the dealer purchase second.
        val (oldGold, dealer) = vm.state.value.purchases.sortedBy { it.number }
        assertEquals(listOf(1, 2), listOf(oldGold.number, dealer.number))
        assertEquals(PurchaseSource.CUSTOMER, oldGold.source)
        assertEquals(64120.0, oldGold.amount, 0.0)       // 10 g × 91.6 % × 7000, worked out
        assertEquals(0.0, oldGold.due, 0.0)
        assertEquals(PurchaseSource.DEALER, dealer.source)
        // The dealer's amount is 20 × 100% × 7000 = 140000, so paying 100000 leaves 40000 due.
        assertEquals(40000.0, dealer.due, 0.0)
        compose.waitForText("PUR-2 · Dealer", substring = true)
        // The summary's gold is 9.16 fine from the customer purchase plus 20 from the dealer.
        compose.waitForText("2 purchases · gold 29.16", substring = true)
        compose.waitForText("Still to pay (all): ", substring = true)

        tap("From dealers")
        compose.waitUntil(10_000) { !compose.textShown("Ramesh") && compose.textShown("Shree Bullion") }
        tap("From customers")
        compose.waitUntil(10_000) { compose.textShown("Ramesh") && !compose.textShown("Shree Bullion") }
        // Only the dealer purchase still has money due, so "To pay" shows it alone.
        tap("To pay")
        compose.waitUntil(10_000) { !compose.textShown("Ramesh") && compose.textShown("Shree Bullion") }
        tap("All")
        compose.waitForText("Ramesh")

        tap("Ramesh")
        compose.waitForText("Save Changes", timeoutMs = 20_000)
        compose.type("Paid now", "60000")
        tap("Save Changes")
        // Waits until the edited payment is stored. The next line checks that editing kept the
        // purchase's number.
        compose.waitUntil(20_000) { vm.state.value.purchases.first { it.id == oldGold.id }.paid == 60000.0 }
        assertEquals(1, vm.state.value.purchases.first { it.id == oldGold.id }.number)

        tap("Shree Bullion")
        compose.waitForText("Save Changes", timeoutMs = 20_000)
        // Several nodes may carry the Delete description, and the last one in the unmerged tree is
        // clicked.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Delete"), useUnmergedTree = true).onLast().performClick()
        compose.waitForText("Delete PUR-2?")
        tap("Delete")
        // Waits until the dealer's id is gone from state, leaving only the edited customer
        // purchase.
        compose.waitUntil(20_000) { vm.state.value.purchases.none { it.id == dealer.id } }
        assertEquals(1, vm.state.value.purchases.size)
    }
}

/** The month's purchase summary: this month only for count, fine metal and amount; all purchases for what is still to pay. */
class PurchaseRulesTest {
    @Test
    fun summaryCountsThisMonthAndSplitsGoldFromSilver() {
        // The second time falls in the month before now, so the summary treats that purchase as
        // last month's.
        val now = java.util.Calendar.getInstance().apply { set(2026, 5, 15, 12, 0) }.timeInMillis
        val lastMonth = java.util.Calendar.getInstance().apply { set(2026, 4, 31, 23, 59) }.timeInMillis
        // The base purchase: 10 g gross, 1 g less, 90% touch, 1000 amount with 400 paid, so 600 is
        // still due.
        val p = com.torvotor.ujkhataapp.data.model.Purchase(grossWeight = 10.0, lessWeight = 1.0, touchPercent = 90.0, amount = 1000.0, paid = 400.0, time = now)
        val s = com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator.purchaseSummary(listOf(
            p,
            p.copy(purity = "Silver", touchPercent = 100.0, grossWeight = 50.0, lessWeight = 0.0, amount = 2000.0, paid = 2000.0),
            p.copy(time = lastMonth, paid = 0.0),
        ), now)
        // The copy dated last month is left out of the month count.
        assertEquals(2, s.monthCount)
        assertEquals(8.1, s.monthGoldFine, 1e-9)      // (10 − 1) g × 90 %
        assertEquals(50.0, s.monthSilverFine, 1e-9)
        // The month's amount is 1000 + 2000; the last-month purchase's 1000 is not added.
        assertEquals(3000.0, s.monthAmount, 0.0)
        assertEquals(1600.0, s.totalDue, 0.0)         // 600 this month + 1000 from last month
    }
}
