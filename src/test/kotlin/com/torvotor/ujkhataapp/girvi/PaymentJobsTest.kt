/*
 * Robolectric Compose tests that open the payments screen of one girvi loan instalment and check
 * three things: its balance, history and summary, the payment form's upper limit, and deleting a
 * payment. Every test goes through openPayments. It seeds the loan, and optionally one earlier
 * payment, through the KhataViewModel handed over by openInstalments, then waits for the
 * instalment card and taps Payments. The checks then read the shown text and the ViewModel's
 * paymentsState. The AppStart rule runs before the compose rule, so the app is set up before
 * MainActivity starts.
 */
package com.torvotor.ujkhataapp.girvi

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.data.model.Payment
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
import org.robolectric.annotation.Config

/** Girvi payment jobs J31-J33: repayments of one loan instalment, opened from its card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
class PaymentJobsTest {
    @get:Rule(order = 0) val app = AppStart(shop = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** 10000 at 2 % simple, 3 months old, with [paid] paid a month ago; opens its payments screen. */
    private fun openPayments(tag: String, paid: Double? = null): KhataViewModel {
        // Fixed per test so the seeded payment can point at this sub-entry, and so j32 can check
        // that the saved payment carries s-j32.
        val sid = "s-$tag"
        val vm = compose.openInstalments(tag) { vm, cid, eid ->
            vm.upsertSubEntry(cid, eid, SubEntry(id = sid, amount = 10000.0, compoundingMonths = 0, time = noonMonthsAgo(3)), 2.0)
            if (paid != null) vm.addPayment(cid, eid, Payment(subEntryId = sid, amount = paid, note = "cash", time = noonMonthsAgo(1)))
        }
        // Waits for the card to show the one seeded sub-entry before tapping Payments, so the tap
        // lands on the loaded card.
        compose.waitForText("1 active • 0 paid")
        compose.onNodeWithText("Payments").performClick()
        // The header date is built from the same noonMonthsAgo(3) call as the seeded loan, so both
        // format to the same day.
        compose.waitForText("Loan from ${DateFormatter.dateOnly(noonMonthsAgo(3))}")
        return vm
    }

    /**
     * Passes when some node in the unmerged tree shows the amount and the label is shown anywhere;
     * the failure message is the label with its amount.
     */
    private fun line(label: String, amount: String) =
        assertTrue("$label $amount", compose.onAllNodes(hasText(amount), true).fetchSemanticsNodes().isNotEmpty() && compose.textShown(label))

    @Test
    fun j31_paymentsScreenShowsBalanceHistoryAndSummary() {
        openPayments("j31", paid = 500.0)
        // Two months' interest (400) is paid first, 100 goes to principal; the third month runs on 9900.
        compose.waitForText("PAYMENT HISTORY (1)")
        // Balance left: 10000 + 598 interest - 500 paid = 10098, which equals 198 interest due
        // plus 9900 principal due.
        compose.waitForText("₹10,098.00")
        assertTrue(compose.textShown("₹500.00") && compose.textShown("cash"))
        line("Interest", "₹598.00")
        line("Total owed", "₹10,598.00")
        line("Interest paid", "₹400.00")
        line("Principal paid", "₹100.00")
        line("Interest due", "₹198.00")
        line("Principal due", "₹9,900.00")
    }

    @Test
    fun j32_recordPayment_overRemainingRefused() {
        val vm = openPayments("j32")
        compose.waitForText("No Payments Yet")
        compose.onAllNodesWithText("Record Payment", useUnmergedTree = true)[0].performClick()
        // 10000 principal plus three months at 200 each, with nothing paid.
        compose.waitForText("Balance due: ₹10,600.00")
        val amount = compose.onNode(hasText("Amount") and hasSetTextAction())
        // Two paise over the balance: the form shows the limit and keeps Save disabled.
        amount.performTextInput("10600.02")
        compose.waitForText("Cannot exceed balance of ₹10,600.00")
        compose.onNodeWithText("Save Payment").assertIsNotEnabled()
        amount.performTextReplacement("600")
        compose.onNode(hasText("Note") and hasSetTextAction()).performTextInput("interest till now")
        compose.onNodeWithText("Save Payment").assertIsEnabled().performClick()
        compose.waitForText("PAYMENT HISTORY (1)")
        // 600 clears the interest: what remains is the principal.
        compose.waitForText("₹10,000.00")
        assertTrue(compose.textShown("interest till now"))
        // single() also fails if the save produced more than one payment.
        val saved = vm.paymentsState.value.single()
        assertEquals(600.0, saved.amount, 0.0)
        assertEquals("s-j32", saved.subEntryId)
    }

    @Test
    fun j33_deletePaymentAfterConfirm() {
        val vm = openPayments("j33", paid = 500.0)
        compose.waitForText("PAYMENT HISTORY (1)")
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.waitForText("Delete Payment?")
        // Dismissing keeps it; confirming removes it.
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(compose.textShown("PAYMENT HISTORY (1)"))
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.waitForText("Delete Payment?")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("No Payments Yet")
        assertTrue(vm.paymentsState.value.isEmpty())
        // With the payment gone, the balance is back to 10000 + 600 interest.
        compose.waitForText("₹10,600.00")
    }
}
