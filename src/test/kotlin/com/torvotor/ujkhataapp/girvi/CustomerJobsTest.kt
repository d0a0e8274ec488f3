/*
 * Runs the girvi customer screens of MainActivity under Robolectric on a tall screen, clicking and
 * typing through the Compose test rule. The AppStart rule runs first (order 0), so the user exists
 * before the activity rule launches the app (order 1). Every test begins with start, which waits
 * for the empty customer list. Data is then either seeded through the activity's KhataViewModel on
 * the UI thread or typed into the screens. Expected amounts are worked out with InterestCalculator
 * through owed and formatted with toIndianRupees, so they match the screen's text only while both
 * use the same calculation and formatting.
 */
package com.torvotor.ujkhataapp.girvi

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.pickGalleryPhoto
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.toIndianRupees
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.KhataViewModel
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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.ZonedDateTime

/** Girvi customer jobs J15-J19, driven from the app's start on the customer list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
class CustomerJobsTest {
    @get:Rule(order = 0) val app = AppStart(email = "t6a-${java.util.UUID.randomUUID()}@example.com", shop = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the view model is looked up only after the rule has launched the activity, and
     * each call reads the one scoped to it.
     */
    private val vm get() = ViewModelProvider(compose.activity)[KhataViewModel::class.java]

    /**
     * Calendar months back from now, so monthsAgo(14) is a loan that has run 14 whole months.
     */
    private fun monthsAgo(m: Long) = ZonedDateTime.now().minusMonths(m).toInstant().toEpochMilli()

    /** Seeds a customer (and optionally one item with one loan) through the app's own view-model. */
    private fun seed(id: String, name: String, town: String, phone: String, loan: Double = 0.0, loanTime: Long = 0L): SubEntry? {
        // 2 % a month, compounding every 12 months; no loan gives null, which owed skips.
        val sub = if (loan > 0) SubEntry(id = "s-$id", amount = loan, interestRate = 2.0, compoundingMonths = 12, time = loanTime) else null
        compose.runOnUiThread {
            // A customer without a loan gets time 1, so it sorts as the oldest: in j17 that places
            // Gopal Das, seeded two months back, before Hari Om.
            vm.upsertCustomer(Customer(id = id, customerName = name, customerTown = town, number = phone, time = loanTime.takeIf { it > 0 } ?: 1L))
            if (sub != null) {
                vm.upsertEntry(id, Entry(id = "e-$id", jewellery = "Chain of $name", time = loanTime))
                // The rate is handed over beside the loan, as the repositories take it.
                vm.upsertSubEntry(id, "e-$id", sub, sub.interestRate)
            }
        }
        return sub
    }

    private fun owed(vararg subs: SubEntry?) = subs.filterNotNull().sumOf {
        // Principal plus interest still owed with no payments, using the calculator's default
        // arguments.
        InterestCalculator.calculateBalance(it, emptyList()).let { b -> b.principalOutstanding + b.interestOutstanding }
    }

    private fun start() {
        // FileProvider keeps its roots in a static cache; each Robolectric test has a new data dir.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // Every test starts from this empty list.
        compose.waitForText("No Customers Yet", timeoutMs = 40_000)
    }

    private fun search(q: String) {
        val field = compose.onAllNodes(hasSetTextAction())[0]   // the list's only text field
        field.performTextClearance()
        // An empty query only clears the field, bringing back the full list.
        if (q.isNotEmpty()) field.performTextInput(q)
        compose.waitForIdle()
    }

    @Test
    fun j15_listWithPortfolioTotals_search_tapOpensEntries() {
        start()
        val s = seed("c1", "Ramesh Kumar", "Jaipur", "9876500001", loan = 10000.0, loanTime = monthsAgo(3))
        seed("c2", "Sita Devi", "Udaipur", "9123400002")
        // Only c1 has a loan, so one of two has dues.
        compose.waitForText("1 of 2 customers with dues")
        compose.waitForText(owed(s).toIndianRupees())
        // A customer added with no loan counts in the portfolio at once.
        seed("c3", "Mohan Lal", "Ajmer", "9000000003")
        compose.waitForText("1 of 3 customers with dues")

        // A lower-case part of a town matches, so search ignores case and looks at the town.
        search("udaip")
        // Waits for the filtered list to drop Ramesh before checking that Sita is still there.
        compose.waitUntil(5_000) { !compose.textShown("Ramesh Kumar") }
        assertTrue(compose.textShown("Sita Devi"))
        // Part of Ramesh's number 9876500001; Sita's 9123400002 does not contain it.
        search("98765")
        compose.waitForText("Ramesh Kumar")
        assertFalse(compose.textShown("Sita Devi"))
        search("sita")
        compose.waitForText("Sita Devi")
        assertFalse(compose.textShown("Ramesh Kumar"))
        search("nobody")
        compose.waitForText("No Results Found")

        search("ramesh")
        compose.waitForText("Ramesh Kumar")
        compose.onNodeWithText("Ramesh Kumar").performClick()
        // Screen.Entries of this customer: its item and the entries search.
        compose.waitForText("Chain of Ramesh Kumar")
        assertTrue(compose.textShown("Search by jewellery name…"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the picked photo is decoded with ImageDecoder
    fun j16_addCustomerWithPhoto_nameRequired_thenEdit() {
        start()
        // 'Add Customer' labels more than one node; the last match is taken, and once the sheet is
        // open that is its save button.
        compose.onAllNodesWithText("Add Customer").onLast().performClick()
        compose.waitForText("New Customer")
        // Empty (or blank) name: the sheet's save button stays disabled.
        compose.onNode(hasSetTextAction() and hasText("Full Name", substring = true)).performTextInput("   ")
        compose.onAllNodesWithText("Add Customer").onLast().assertIsNotEnabled()

        // The blank text is cleared first so the name does not start with spaces.
        compose.onNode(hasSetTextAction() and hasText("Full Name", substring = true)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Full Name", substring = true)).performTextInput("Mohan Lal")
        compose.onNode(hasSetTextAction() and hasText("Town", substring = true)).performTextInput("Ajmer")
        compose.pickGalleryPhoto()
        val photos = File(compose.activity.filesDir, "photos/${app.uid}")
        // Waits until a .jpg for the picked photo appears under the user's photos folder before
        // pressing save.
        compose.waitUntil(10_000) { photos.listFiles().orEmpty().any { it.name.endsWith(".jpg") } }
        compose.waitForIdle()
        compose.onAllNodesWithText("Add Customer").onLast().performClick()

        // Checks the saved row through the view-model state, not the screen.
        compose.waitUntil(10_000) { vm.customersState.value.customers.any { it.customerName == "Mohan Lal" } }
        val saved = vm.customersState.value.customers.single { it.customerName == "Mohan Lal" }
        assertEquals("Ajmer", saved.customerTown)
        assertTrue(saved.photoId.isNotBlank())
        // The stored file is named by the photo id and is not empty.
        assertTrue(File(photos, "${saved.photoId}.jpg").length() > 0)
        compose.waitForText("Mohan Lal")

        // Edit: the card's menu opens the same sheet filled in.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.waitForText("Edit Customer")
        val town = compose.onNode(hasSetTextAction() and hasText("Town", substring = true))
        town.assert(hasText("Ajmer"))
        town.performTextClearance()
        town.performTextInput("Pushkar")
        compose.onNodeWithText("Save Changes").performClick()
        compose.waitUntil(10_000) { vm.customersState.value.customers.any { it.customerTown == "Pushkar" } }
        // Still one customer: the edit updated the row in place rather than adding one.
        val edited = vm.customersState.value.customers.single()
        assertEquals(saved.id, edited.id)
        assertEquals(saved.photoId, edited.photoId)
        compose.waitForText("Pushkar", substring = true)
        // Edit again: the sheet holds the edited values.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.waitForText("Edit Customer")
        compose.onNode(hasSetTextAction() and hasText("Town", substring = true)).assert(hasText("Pushkar"))
    }


    @Test
    fun j17_deleteCustomerAfterConfirm() {
        start()
        seed("c9", "Gopal Das", "Kota", "9000000009", loan = 12000.0, loanTime = monthsAgo(2))
        seed("c8", "Hari Om", "Kota", "9000000008")
        compose.waitForText("1 of 2 customers with dues")
        val more = { compose.onAllNodesWithContentDescription("More")[0] }   // newest first: Gopal Das
        more().performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Delete Customer?")
        // Cancel closes the dialog and keeps the customer.
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertTrue(compose.textShown("Gopal Das"))

        more().performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Delete Customer?")
        // Exact text match, so the title 'Delete Customer?' is passed over and the dialog's Delete
        // is pressed.
        compose.onNodeWithText("Delete").performClick()
        // The deleted customer's loan leaves the portfolio.
        compose.waitForText("0 of 1 customers with dues")
        assertFalse(compose.textShown("Gopal Das"))
        // With the only loan gone, the total owed reads as zero rupees.
        assertTrue(compose.textShown(0.0.toIndianRupees()))
    }

    @Test
    fun j18_analyticsTotalsRiskAndTopCustomers() {
        start()
        // Loans 14, 12 and 7 months old: the first two fall in the 12-month-plus high band, the
        // third in medium; d has none.
        val a = seed("a", "Anil High", "Jaipur", "1", loan = 20000.0, loanTime = monthsAgo(14))
        val b = seed("b", "Bina High", "Jaipur", "2", loan = 5000.0, loanTime = monthsAgo(12))
        val c = seed("c", "Chetan Mid", "Jaipur", "3", loan = 8000.0, loanTime = monthsAgo(7))
        seed("d", "Dinesh None", "Jaipur", "4")
        compose.waitForText("3 of 4 customers with dues", timeoutMs = 40_000)
        compose.onNodeWithContentDescription("Analytics").performClick()
        compose.waitForText("Portfolio Analytics")
        // Analytics counts the same four customers and three with dues.
        compose.waitForText("4 customers • 3 with dues")
        compose.waitForText(owed(a, b, c).toIndianRupees())
        assertTrue(compose.textShown("2 customers"))     // high risk (12+ months)
        assertTrue(compose.textShown("1 customers"))     // medium and low
        // Top customers, largest outstanding first.
        compose.waitForIdle()
        // With interest added, Anil (20 000 for 14 months) comes first, then Chetan (8 000 for 7
        // months, about 9 120) ahead of Bina (5 000 for 12 months, about 6 200).
        val order = listOf("Anil High", "Chetan Mid", "Bina High").map { name ->
            compose.onAllNodesWithText(name).fetchSemanticsNodes().single().boundsInRoot.top
        }
        // Top edges already in ascending order mean the rows appear in that order from the top.
        assertEquals(order.sorted(), order)
        assertTrue(compose.textShown(owed(a).toIndianRupees()))
    }

    @Test
    fun j19_loanCalculatorScheduleAndTotals() {
        start()
        compose.onNodeWithContentDescription("Calculator").performClick()
        compose.waitForText("Loan Calculator")
        compose.waitForText("Enter an amount", substring = true)
        // Exact label match, so only the amount field is typed into.
        compose.onNode(hasSetTextAction() and hasText("Loan amount")).performTextInput("10000")
        // Default: 3% a month from this month to a year on; the schedule compounds monthly.
        val months = java.time.temporal.ChronoUnit.MONTHS.between(
            java.time.LocalDate.now().withDayOfMonth(1), java.time.LocalDate.now().plusDays(365)).toInt()
        // Whole months from the first of this month to 365 days ahead, compounded at 3 %.
        // Mid-month that is 12 months, so 10 000 × 1.03^12 ≈ 14 257.61.
        val total = (1..months).fold(10000.0) { bal, _ -> bal * 1.03 }
        compose.waitForText("Total to repay")
        compose.waitForText(total.toIndianRupees())
        // The interest alone: the total less the 10 000 lent.
        assertTrue(compose.textShown((total - 10000.0).toIndianRupees()))
        compose.onNodeWithText("Show monthly table").performClick()
        compose.waitForText("Opening")
        assertTrue(compose.textShown("₹300.00"))          // month 1: 3% of 10,000
        assertTrue(compose.textShown("₹309.00"))          // month 2: 3% of 10,300
        // A rate of 0 gives no schedule.
        val rate = compose.onNode(hasSetTextAction() and hasText("Interest % per month"))
        // Cleared first so the 0 replaces the default 3 rather than joining it.
        rate.performTextClearance(); rate.performTextInput("0")
        // The prompt returns in place of the schedule.
        compose.waitForText("Enter an amount", substring = true)
    }
}
