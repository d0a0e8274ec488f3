/*
 * A Robolectric Compose test that walks the shop's stock count from start to finish. It seeds two
 * in-stock pieces and one sold piece through ShopViewModel, then starts a count. Because the
 * camera scanner cannot open, it feeds tag codes to auditScan directly. It then ticks and unticks
 * pieces by hand, shares the missing list and checks the shared text, and finally restarts and
 * finishes the count. The rules run in their order numbers, with AppStart and FreshLocalBooks set
 * up before the activity starts and screenDump built on the compose rule.
 */
package com.torvotor.ujkhataapp.shop

import android.content.Intent
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.StockStatus
import com.torvotor.ujkhataapp.openShopBook
import com.torvotor.ujkhataapp.screenDump
import com.torvotor.ujkhataapp.presentation.shop.ShopViewModel
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import com.torvotor.ujkhataapp.waitForToast
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuditJobsTest {
    @get:Rule(order = 0) val app = AppStart(shop = true)
    @get:Rule(order = 1) val books = com.torvotor.ujkhataapp.FreshLocalBooks()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 3) val dump = compose.screenDump()

    /**
     * Resolved from the current activity on every read rather than held.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ShopViewModel::class.java]
    /**
     * Taps the first node with this exact text, or the last one when last is true, for a dialog
     * button that shares its text with other nodes.
     */
    private fun click(text: String, last: Boolean = false) = compose.onAllNodesWithText(text, useUnmergedTree = true).let {
        it[if (last) it.fetchSemanticsNodes().size - 1 else 0] }.performClick()

    @Test fun countScanTickShareRestartFinish() {
        compose.waitForText("No, without GST")
        vm.saveStock(StockItem(tagNo = "T2", name = "Chain", purity = "22K", grossWeight = 10.0))
        vm.saveStock(StockItem(tagNo = "T1", name = "Ring", purity = "22K", grossWeight = 4.0))
        // A sold piece, so the count should list only T1 and T2.
        vm.saveStock(StockItem(tagNo = "T9", name = "Bangle", purity = "22K", status = StockStatus.SOLD))
        // Waits until the state holds all three pieces before opening the book.
        compose.waitUntil(10_000) { vm.state.value.stock.size == 3 }
        compose.openShopBook("Stock count")
        compose.waitForText("2 pieces are in stock", substring = true)
        click("Start count"); compose.waitForText("0 of 2 found")
        // No scanner under Robolectric: its error path shows the message; a code then reaches auditScan.
        // On a device the ML Kit init provider of the merged manifest does this.
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(compose.activity.applicationContext,
            listOf(com.google.mlkit.common.internal.CommonComponentRegistrar(), com.google.mlkit.vision.common.internal.VisionCommonRegistrar()))
        // With no scanner available, the tap ends in a toast, and the test checks the toast's text
        // rather than a scan result.
        click("Scan a tag")
        val toast = compose.waitForToast("Couldn't open the scanner")
        assertTrue(toast, toast?.contains("Couldn't open the scanner") == true)
        compose.runOnUiThread { vm.auditScan("T1") }
        compose.waitForText("1 of 2 found")
        compose.runOnUiThread { vm.auditScan("T9") }                  // sold: not on the list
        compose.waitForText("Not on list (1)")
        // The same sold tag again with a trailing space; the next check expects both counts
        // unchanged, so no second unknown entry is added.
        compose.runOnUiThread { vm.auditScan("T9 ") }
        compose.waitForIdle()
        assertTrue(compose.textShown("Not on list (1)") && compose.textShown("1 of 2 found"))
        // Tick by hand, then untick on the Found tab.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Mark found"))
        compose.onNode(hasContentDescription("Mark found")).performClick()
        compose.waitForText("Everything is accounted for.")
        click("Found (2)"); compose.waitForText("Chain")
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Untick"))
        // Unticks the first found piece; which of the two it is decides which one shows under
        // Missing below.
        compose.onAllNodes(hasContentDescription("Untick"))[0].performClick()
        compose.waitForText("1 of 2 found")
        click("Not on list (1)"); compose.waitForText("T9")
        // Either piece may be the missing one, so any of the tag-and-name or name-only texts will
        // do.
        click("Missing (1)"); compose.waitUntil(10_000) { compose.textShown("T1  Ring", substring = true) || compose.textShown("T2  Chain", substring = true) || compose.textShown("Ring") || compose.textShown("Chain") }
        // Share the missing list.
        shareMissing()
        // Start again from the "Not on list" tab, then finish: the new count has no such tab.
        click("Not on list (1)"); compose.waitForText("T9")
        compose.onNode(hasContentDescription("Start again")).performClick()
        compose.waitForText("Everything scanned so far will be cleared.")
        // The last node with this text is taken as the dialog's confirm button.
        click("Start again", last = true)
        compose.waitForText("0 of 2 found")
        // A fresh count: both pieces are missing again and the earlier unknown T9 is gone, so
        // there is no Not on list tab.
        assertTrue(compose.textShown("Missing (2)") && !compose.textShown("Not on list", substring = true))
        click("Finish count"); compose.waitForText("Finish the count?")
        click("Finish", last = true)
        compose.waitForText("Count your stock")
    }

    private fun shareMissing() {
        // The share icon sits just before "Start again" in the top bar.
        val nodes = compose.onAllNodes(androidx.compose.ui.test.hasClickAction()).fetchSemanticsNodes()
        // Index, among clickable nodes, of the Start again button; its description may sit on the
        // node or on one of its children, so both are checked.
        val restart = nodes.indexOfFirst { n ->
            n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.contains("Start again") == true ||
                n.children.any { c -> c.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.contains("Start again") == true }
        }
        // Taps the clickable node just before it.
        compose.onAllNodes(androidx.compose.ui.test.hasClickAction())[restart - 1].performClick()
        // Robolectric records the started chooser; the share intent it wraps is in EXTRA_INTENT
        // and carries the list as EXTRA_TEXT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val text = (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // One piece was found and one is missing; the missing line is the tag, two spaces and the
        // name.
        assertTrue(text, text.contains("1 of 2 found, 1 missing") && (text.contains("T1  Ring") || text.contains("T2  Chain")))
    }
}
