/*
 * Creates, searches, edits and deletes orders and repairs through the Orders screen, and checks
 * the WhatsApp pickup message sent for a ready order. newOrder fills the whole form once and waits
 * for the ORD-1 number, and both tests start from it. The counts on the status tabs ("In progress
 * (1)", "Ready (1)", "Ready (0)") show each step's result, and the started intent is read back
 * from Robolectric's shadow activity.
 */
package com.torvotor.ujkhataapp.shop

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.openShopBook
import com.torvotor.ujkhataapp.screenDump
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    @get:Rule(order = 0) val app = AppStart(shop = true)
    @get:Rule(order = 1) val books = com.torvotor.ujkhataapp.FreshLocalBooks()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 3) val dump = compose.screenDump()

    /**
     * Always clicks the first match in the unmerged tree, so labels that also appear lower on the
     * screen must be unique at the moment of the click.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true)[0].scrolled().performClick()

    /** New order with phone, details, weight, estimate, promised date and an advance; saved as ORD-1. */
    private fun newOrder(name: String, phone: String, estimate: String, advance: String) {
        compose.openShopBook("Orders")
        compose.waitForText("New Order")
        click("New Order")
        compose.waitForText("Save Order")
        compose.type("Name *", name)
        compose.type("Phone", phone)
        compose.type("Design / details", "Ring with stone")
        compose.type("Approx. weight", "5.2")
        compose.type("Estimate", estimate)
        // Opens the date picker and confirms it with OK, accepting the picker's initial date.
        click("Promised date"); compose.waitForText("OK"); compose.onNodeWithText("OK").performClick()
        compose.type("Advance taken", advance)
        click("UPI")
        click("Save Order")
        // A substring match is used because the order number is shown as part of a longer row
        // text.
        compose.waitForText("ORD-1", substring = true)
    }

    @Test fun createEditDeleteOrder() {
        newOrder("Meena", "9876543210", "20000", "5000")
        assertTrue(compose.textShown("In progress (1)"))
        // The balance is the estimate minus the advance: 20000 − 5000 = ₹15,000.
        assertTrue(compose.textShown("Bal ₹15,000", substring = true))
        // A repair, numbered on its own series.
        click("New Order")
        click("Repair"); compose.waitForText("New Repair")
        compose.type("Name *", "Ravi"); compose.type("What to repair", "Chain clasp")
        click("Save Order")
        compose.waitForText("REP-2", substring = true)
        // Search.
        compose.onNode(hasSetTextAction() and hasText("Search", substring = true)).performTextInput("Ravi")
        compose.waitUntil(5_000) { !compose.textShown("Meena") }
        // The search field now holds the query text, so it is found by that text and cleared to
        // bring back the full list.
        compose.onNode(hasSetTextAction() and hasText("Ravi")).performTextReplacement("")
        // Edit: status chips, mark READY → Ready tab.
        compose.waitForText("Meena"); click("Meena")
        compose.waitForText("Save Changes")
        assertTrue(compose.textShown("UPI", substring = true))
        // The Ready status chip moves the order out of In progress, so the Ready tab then counts
        // one order and hides the repair.
        click("Ready"); click("Save Changes")
        compose.waitForText("Ready (1)"); click("Ready (1)")
        compose.waitForText("Meena")
        assertFalse(compose.textShown("Ravi"))
        // Delete after the confirm.
        click("Meena"); compose.waitForText("Save Changes")
        compose.onNode(hasContentDescription("Delete")).performClick()
        compose.waitForText("Delete ORD-1?")
        // With the confirm dialog open, more than one node reads "Delete", and the last one is
        // clicked.
        compose.onAllNodesWithText("Delete")[compose.onAllNodesWithText("Delete").fetchSemanticsNodes().size - 1].performClick()
        // The Ready count dropping to zero shows the delete has taken effect.
        compose.waitUntil(5_000) { compose.textShown("Ready (0)") }
        click("All"); compose.waitForText("Ravi")
        assertFalse(compose.textShown("Meena"))
    }

    @Test fun readyOrderSendsPickupMessageWithBalance() {
        newOrder("Meena", "9876543210", "20000", "5000")
        click("Meena"); compose.waitForText("Save Changes")
        click("Ready"); click("Save Changes")
        compose.waitForText("Ready (1)"); click("Ready (1)")
        compose.waitForText("WhatsApp"); click("WhatsApp")
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Decodes the URI so the message text can be matched with its spaces and the ₹ sign.
        val url = android.net.Uri.decode(intent.dataString)
        // The saved 10-digit phone is sent with 91 in front of it.
        assertTrue(url, url.contains("wa.me/919876543210"))
        assertTrue(url, url.contains("ORD-1 (Ring with stone) is ready"))
        // The balance in the message is the same 20000 − 5000 = ₹15,000 as on the order card.
        assertTrue(url, url.contains("Balance to pay: ₹15,000"))
    }
}
