/*
 * Runs the instalments (loan) page of one jewellery entry: listing with live and settled interest,
 * adding and editing with rate, compounding and date, deleting, and marking paid and unpaid. Every
 * test goes through openInstalments, which waits for the customer list, creates a customer and
 * entry with ids built from a tag, runs the test's seed lambda, and taps through to the
 * instalments page. Loans start at noonMonthsAgo, so month counts come out whole and expected
 * rupee strings can be fixed numbers. Checks read both the shown text and vm.subEntriesState.
 */
package com.torvotor.ujkhataapp.girvi

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.annotation.Config
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneId

/** Noon of the day [months] calendar months before today, in the device zone. */
internal fun noonMonthsAgo(months: Long): Long =
    LocalDate.now().minusMonths(months).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Seeds a customer and one jewellery entry through the app's KhataViewModel (as its sheets do),
 * lets [seed] add instalments, then opens customer → entry → instalments as a user would.
 * Returns the view model and the customer and entry ids.
 */
internal fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.openInstalments(
    tag: String,
    seed: (KhataViewModel, String, String) -> Unit = { _, _, _ -> },
): KhataViewModel {
    // The customer list must be on screen before anything is written.
    waitForText("Add Customer", substring = true)
    val vm = ViewModelProvider(activity)[KhataViewModel::class.java]
    // Ids and names of their own per test: the Room database of a user outlives one test.
    val (cid, eid) = "c-$tag" to "e-$tag"
    // runOnIdle waits for the UI to settle and then runs the upsert on the UI thread.
    runOnIdle { vm.upsertCustomer(Customer(id = cid, customerName = "Ramesh $tag", time = System.currentTimeMillis())) }
    // The customer row must be shown before the entry is added and the row tapped.
    waitForText("Ramesh $tag")
    runOnIdle { vm.upsertEntry(cid, Entry(id = eid, jewellery = "Chain $tag", amount = 50000.0, time = System.currentTimeMillis())) }
    onNodeWithText("Ramesh $tag").performClick()
    waitForText("Chain $tag")
    // seed runs once the customer's entry page is open. Its instalments are attached to this tag's
    // customer and entry ids.
    runOnIdle { seed(vm, cid, eid) }
    // Opening the entry leads to the instalments page, marked by "Loan Installments".
    onNodeWithText("Chain $tag").performClick()
    waitForText("Loan Installments")
    // Only the view model is returned; callers get the ids through the seed lambda's arguments.
    return vm
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
class LoanJobsTest {
    @get:Rule(order = 0) val app = AppStart(shop = false)
    /**
     * AppStart runs first at order 0, before the activity rule launches MainActivity.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun j27_instalmentsShowLiveInterestActiveThenClosed() {
        compose.openInstalments("j27") { vm, cid, eid ->
            vm.upsertSubEntry(cid, eid, SubEntry(amount = 10000.0, compoundingMonths = 0, time = noonMonthsAgo(3)), 2.0)
            vm.upsertSubEntry(cid, eid, SubEntry(amount = 5000.0, compoundingMonths = 12, time = noonMonthsAgo(2), cross = true, settledAt = noonMonthsAgo(1)), 2.0)
        }
        // The header counts the one open loan and the one crossed loan separately.
        compose.waitForText("1 active • 1 paid")
        // Active: 3 months at 2% on 10000, simple.
        compose.waitForText("₹600.00")
        assertTrue(compose.textShown("Simple"))
        assertTrue(compose.textShown("· 3m", substring = true))
        // Closed: interest stops at settledAt (1 month = 100, not the live 200), under the paid header.
        compose.waitForText("PAID LOANS")
        assertTrue(compose.textShown("₹100.00"))
        assertTrue(compose.textShown("12 months"))
        // Summary: outstanding 10600, received 5000 + 100.
        assertTrue(compose.textShown("₹5,100.00"))
        // Passing true searches the unmerged tree, and at least two nodes must show 10,600.
        assertTrue(compose.onAllNodes(hasText("₹10,600.00"), true).fetchSemanticsNodes().size >= 2)
    }

    @Test
    fun j28_addAndEditInstalmentWithRatePresetCustomMonthsAndDate() {
        val vm = compose.openInstalments("j28")
        compose.waitForText("No Loans Added")
        compose.onAllNodesWithText("Add Loan", useUnmergedTree = true)[0].performClick()
        compose.waitForText("Add Loan Installment")
        compose.onNode(hasText("Loan Amount (₹)") and hasSetTextAction()).performTextInput("20000")
        // Replacement rather than input, so whatever the rate field holds becomes exactly 2.5.
        compose.onNode(hasText("Monthly Interest Rate (%)") and hasSetTextAction()).performTextReplacement("2.5")
        // The "6 months" preset must save compoundingMonths as 6.
        compose.onNodeWithText("6 months").performClick()
        // The read-only date field opens its DatePickerDialog from its calendar button.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText(DateFormatter.dateOnly(System.currentTimeMillis()))), true).performClick()
        val start = LocalDate.now().minusMonths(2)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from zero, so monthValue - 1 is passed; March, monthValue 3,
            // becomes 2.
            updateDate(start.year, start.monthValue - 1, start.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("1 active • 0 paid")
        val added = vm.subEntriesState.value.subEntries.single()
        assertEquals(2.5, added.interestRate, 0.0)
        assertEquals(6, added.compoundingMonths)
        // The saved time, turned back into a local date in the device zone, must be the chosen
        // day.
        assertEquals(start, java.time.Instant.ofEpochMilli(added.time).atZone(ZoneId.systemDefault()).toLocalDate())
        // 2 months at 2.5% on 20000 = 1000, before the first 6-month fold.
        compose.waitForText("₹1,000.00")
        assertTrue(compose.textShown("2.5% / month"))
        assertTrue(compose.textShown("6 months"))

        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        compose.waitForText("Edit Loan Installment")
        // The edit lowers the rate to 1% and sets 9 custom months. Two months at 1% on 20000 is
        // 400.
        compose.onNode(hasText("Monthly Interest Rate (%)") and hasSetTextAction()).performTextReplacement("1")
        compose.onNodeWithText("Custom").performClick()
        compose.onNode(hasText("Custom months") and hasSetTextAction()).performTextInput("9")
        compose.onNodeWithText("Update").performClick()
        compose.waitForText("9 months")
        val edited = vm.subEntriesState.value.subEntries.single()
        // The id is unchanged, so the loan was updated in place.
        assertEquals(added.id, edited.id)
        assertEquals(1.0, edited.interestRate, 0.0)
        assertEquals(9, edited.compoundingMonths)
        compose.waitForText("₹400.00")
        assertTrue(compose.textShown("1% / month"))
    }

    @Test
    fun j28_editingALoanOfACroreShowsItsAmountInFull() {
        compose.openInstalments("j28c") { vm, cid, eid ->
            vm.upsertSubEntry(cid, eid, SubEntry(amount = 15_000_000.0, compoundingMonths = 12, time = noonMonthsAgo(1)), 2.0)
        }
        compose.waitForText("1 active • 0 paid")
        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        compose.waitForText("Edit Loan Installment")
        // Not "1.5E7", whose "E" the amount field would drop at the next keystroke.
        compose.onNode(hasText("Loan Amount (₹)") and hasSetTextAction()).assert(hasText("15000000"))
    }

    @Test
    fun j29_deleteInstalmentAfterConfirm() {
        val vm = compose.openInstalments("j29") { vm, cid, eid ->
            vm.upsertSubEntry(cid, eid, SubEntry(amount = 7000.0, time = noonMonthsAgo(1)), 3.0)
        }
        compose.waitForText("1 active • 0 paid")
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.waitForText("Delete Loan Entry?")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("No Loans Added")
        // After the confirmed delete, no sub-entries remain in state.
        assertTrue(vm.subEntriesState.value.subEntries.isEmpty())
    }

    @Test
    fun j30_markPaidStopsInterestAndUnpaidClearsIt() {
        val vm = compose.openInstalments("j30") { vm, cid, eid ->
            vm.upsertSubEntry(cid, eid, SubEntry(amount = 10000.0, compoundingMonths = 0, time = noonMonthsAgo(3)), 2.0)
        }
        compose.waitForText("₹600.00")
        // Mark Paid first opens a confirmation dialog.
        compose.onNodeWithText("Mark Paid").performClick()
        compose.waitForText("Mark as Paid?")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("0 active • 1 paid")
        val paid = vm.subEntriesState.value.subEntries.single()
        // Marking paid sets cross and stamps a positive settledAt.
        assertTrue(paid.cross && paid.settledAt > 0)
        assertTrue(compose.textShown("PAID LOANS"))
        // Interest stops at settledAt: 20 days on it is still 600.
        val later = System.currentTimeMillis() + 86_400_000L * 20
        // The third argument is the moment to compute at.
        assertEquals(600.0, com.torvotor.ujkhataapp.core.utils.InterestCalculator.calculateBalance(paid, emptyList(), later).totalInterest, 0.01)

        // Tapping "Paid" reverses the mark, again only after confirmation.
        compose.onNodeWithText("Paid").performClick()
        compose.waitForText("Mark as Unpaid?")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("1 active • 0 paid")
        val open = vm.subEntriesState.value.subEntries.single()
        // Unpaid clears cross and resets settledAt to 0.
        assertTrue(!open.cross && open.settledAt == 0L)
    }
}
