/*
 * Drives the karigar (worker) ledger through the real app UI under Robolectric: adding, editing
 * and deleting a karigar, then adding gold, piece, labour and payment lines and checking the
 * balances that follow. Assertions read both the screen and the activity's ShopViewModel state, so
 * they check what is stored as well as what is drawn. The private helpers find nodes by text, by
 * position in the top bar, or by their neighbour in the sheet header, and each helper waits on a
 * visible text before the next step. Each test builds its data through the UI, and later steps
 * rely on the lines added earlier.
 */
package com.torvotor.ujkhataapp.shop

import android.content.Intent
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.lifecycle.ViewModelProvider
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.openShopBook
import com.torvotor.ujkhataapp.screenDump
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

@RunWith(RobolectricTestRunner::class)
class KarigarJobsTest {
    /**
     * Lower rule order runs as the outer rule, so the app start and fresh local books are set up
     * before the compose rule launches MainActivity, and the screen dump wraps only the activity's
     * run.
     */
    @get:Rule(order = 0) val app = AppStart(shop = true)
    @get:Rule(order = 1) val books = com.torvotor.ujkhataapp.FreshLocalBooks()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 3) val dump = compose.screenDump()

    /**
     * Searches the unmerged tree so text inside merged rows still matches; last picks the final
     * match, and with no match the index becomes -1 and the lookup fails.
     */
    private fun click(text: String, last: Boolean = false) = compose.onAllNodesWithText(text, useUnmergedTree = true).let {
        it[if (last) it.fetchSemanticsNodes().size - 1 else 0] }.scrolled().performClick()
    /**
     * Scrolls the first scrollable container on screen until a node with this text is composed, so
     * a later click on it can find it.
     */
    private fun row(text: String) = compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
    /**
     * Reads the ShopViewModel from the activity's ViewModelStore, so the test sees the karigar
     * transactions as they are stored rather than as they are drawn.
     */
    private fun txns() = ViewModelProvider(compose.activity)[ShopViewModel::class.java].state.value.karigarTxns
    /** Top bar icons of the detail screen: back, share, edit. */
    private fun topIcon(i: Int) {
        // The Back icon's bounds mark the height of the top bar.
        val back = compose.onNode(androidx.compose.ui.test.hasContentDescription("Back")).fetchSemanticsNode().boundsInRoot
        val all = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // Keeps the clickable nodes whose top lies above Back's bottom edge and sorts them left to
        // right, so index 0 is the leftmost icon.
        val bar = all.withIndex().filter { it.value.boundsInRoot.top < back.bottom }.sortedBy { it.value.boundsInRoot.left }
        // Reuses the node's index from the unfiltered list, so this relies on both hasClickAction
        // queries returning nodes in the same order.
        compose.onAllNodes(hasClickAction())[bar[i].index].performClick()
    }

    private fun addKarigar() {
        compose.openShopBook("Karigars")
        compose.waitForText("Karigar Accounts")
        click("Add Karigar"); compose.waitForText("Name *")
        compose.type("Name *", "Suresh"); compose.type("Work", "Chains")
        // This text appears only once the new karigar is saved and its detail screen shows an
        // empty gold balance.
        click("Save"); compose.waitForText("Gold account is clear")
    }

    /** Opens a new ledger line of the type shown on [button], fills it and saves it. */
    private fun line(button: String, vararg fields: Pair<String, String>, order: String? = null) {
        // Scrolls the first scrollable until the button exists, because a lazily drawn button
        // further down cannot be clicked before then.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(button))
        click(button); compose.waitForText("Save")
        fields.forEach { (l, v) -> compose.type(l, v) }
        // When an order is given, the last node carrying its text is clicked to link the line to
        // that order.
        order?.let { click(it, last = true) }
        click("Save", last = true)
        // The form counts as closed once no "Date" label is shown.
        compose.waitUntil(5_000) { !compose.textShown("Date") }
    }

    @Test fun addEditDeleteKarigarWithTransactions() {
        addKarigar()
        line("Gold given", "Weight" to "10")
        // 10 g given at 91.6% touch is 10 × 0.916 = 9.160 g fine.
        compose.waitForText("9.160 g")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Gold with karigars")
        assertTrue(compose.textShown("Has 9.160 g"))
        assertTrue(compose.textShown("9.160 g"))
        // Edit, then delete with the whole account.
        click("Suresh"); compose.waitForText("Chains")
        // Index 2 is the third icon from the left in the top bar, which opens the edit sheet.
        topIcon(2); compose.waitForText("Edit Karigar")
        compose.type("Name *", "Suresh Soni"); click("Save", last = true)
        compose.waitForText("Suresh Soni")
        topIcon(2); compose.waitForText("Edit Karigar")
        clickDeleteIcon()
        compose.waitForText("Delete Suresh Soni?")
        click("Delete", last = true)
        compose.waitForText("No karigars yet")
        // Deleting the karigar must also empty the stored transaction list, not just the screen.
        compose.waitUntil(5_000) { txns().isEmpty() }
    }

    private fun clickDeleteIcon() {
        // The sheet header: delete icon, then close.
        val header = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // Finds the first clickable node whose description contains "Close" but not "Close sheet".
        // If there is none, the index is -1 and the click below fails.
        val close = header.indexOfFirst { n -> n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.contains("Close") == true && n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.contains("Close sheet") != true }
        // Clicks the node just before Close in the clickable list, which relies on the delete icon
        // coming directly before it.
        compose.onAllNodes(hasClickAction())[close - 1].performClick()
    }

    @Test fun ledgerBalanceEditDeleteAndStatement() {
        // An open order to link a line to.
        compose.openShopBook("Orders"); compose.waitForText("New Order")
        click("New Order"); compose.waitForText("Save Order")
        compose.type("Name *", "Meena"); compose.type("Design / details", "Chain"); click("Save Order")
        compose.waitForText("ORD-1", substring = true)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Karigars")
        // After going back, the shop book list may need scrolling before the Karigars tile can be
        // clicked.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Karigars"))
        click("Karigars"); compose.waitForText("Karigar Accounts")
        click("Add Karigar"); compose.waitForText("Name *")
        compose.type("Name *", "Suresh"); click("Save"); compose.waitForText("Gold account is clear")

        line("Gold given", "Weight" to "10")                                               // 9.160 fine
        line("Pieces received", "Weight" to "8", "Wastage" to "2", "Pieces" to "2",
            "Labour for these pieces" to "1500", order = "ORD-1")                          // 8 × 93.6% = 7.488 fine
        line("Labour charge", "Labour amount" to "200")
        line("Paid to karigar", "Amount paid" to "1000")
        // Gold left with the karigar is 9.160 − 7.488 = 1.672 g. Money owed is 1500 + 200 labour −
        // 1000 paid = ₹700.
        compose.waitForText("1.672 g")
        assertTrue(compose.textShown("Pay ₹700"))
        // single throws unless there is exactly one RECEIVE line. The check is that its order
        // link, piece count and wastage were stored.
        assertTrue(txns().single { it.type == "RECEIVE" }.let { it.orderId.isNotBlank() && it.pieces == 2 && it.wastagePercent == 2.0 })
        // Edit the payment, delete the labour line.
        row("₹1,000"); click("₹1,000", last = true); compose.waitForText("Amount paid")
        compose.type("Amount paid", "1200"); click("Save", last = true)
        // With the payment raised to 1200, the amount to pay becomes 1700 − 1200 = ₹500.
        compose.waitForText("Pay ₹500")
        row("₹200"); click("₹200", last = true); compose.waitForText("Labour amount")
        clickDeleteIcon(); compose.waitForText("Delete this line?")
        click("Delete", last = true)
        // Four lines were added, and deleting the labour line leaves 3.
        compose.waitUntil(5_000) { txns().size == 3 }
        // Scrolls the list back to its start, where the balance is shown.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToIndex(0)
        // With the ₹200 labour gone, the amount to pay is 1500 − 1200 = ₹300.
        compose.waitForText("Pay ₹300")
        assertEquals(3, txns().size)
        // Statement.
        topIcon(1)
        // The share icon starts a chooser, and Robolectric's shadow records it as the next started
        // activity.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        // The chooser wraps the real send intent in EXTRA_INTENT, and the statement text sits in
        // that inner intent's EXTRA_TEXT.
        val text = (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Suresh") && text.contains("Has 1.672 g") && text.contains("Pay ₹300"))
        // The order form's karigar link (J55).
        compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForText("Karigar Accounts")
        compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForText("Orders")
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Orders"))
        click("Orders"); compose.waitForText("Meena")
        click("Meena"); compose.waitForText("Karigar (optional)")
        // Picks the karigar in the order form's optional karigar field. The order row must then
        // show the order number, design and karigar joined by dots.
        click("Suresh", last = true); click("Save Changes")
        compose.waitForText("ORD-1 · Chain · Suresh")
    }
}
