/*
 * Drives the shop's stock screens end to end under Robolectric: browsing, searching and filtering
 * stock, adding, editing and deleting a piece, resolving scanned codes, and making tag PDFs. Each
 * test signs in a fresh shop user through AppStart (rule order 0) before the compose rule launches
 * MainActivity (order 1). openShop answers the GST question and waits for the home screen.
 * openStockTab also seeds rates and three pieces through ShopViewModel on the UI thread, and waits
 * until the state holds them before opening the tab. Assertions check both what the screen shows
 * and the view model state, read from the live activity.
 */
package com.torvotor.ujkhataapp.shop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.core.content.FileProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.core.utils.TagFormat
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.presentation.shop.ShopViewModel
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import com.torvotor.ujkhataapp.waitForToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J37 browse stock, J38 add/edit/delete a piece, J39 scan a tag, J40 print tags. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StockJobsTest {
    // A user of its own per test: the app keeps each user's Room database open for the whole run.
    @get:Rule(order = 0) val app = AppStart(email = "shop-${System.nanoTime()}@example.com", shop = true)
    /**
     * Order 1 makes this rule run inside AppStart, so the activity starts only after the user is
     * in place.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value: each read asks the provider of the activity the rule
     * holds now, so after a recreate it finds that activity's view model.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ShopViewModel::class.java]

    /** FileProvider keeps each authority's roots for the JVM; Robolectric gives every test a new cache dir. */
    private fun freshFileProvider() = (FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Clears the FileProvider cache first so that every content URI made later in the test
     * resolves against this test's cache dir. Then it answers the GST question and waits for
     * "Today's sales", the home screen.
     */
    private fun openShop() {
        freshFileProvider()
        compose.waitForText("Yes, with GST")
        compose.onNodeWithText("Yes, with GST").performClick()
        compose.waitForText("Today's sales")
    }

    /**
     * Between them, the three pieces cover every filter: two purities priced at different rates,
     * one piece with a HUID, and one SOLD piece that the default list hides.
     */
    private val ring = StockItem(tagNo = "T0001", name = "Gold Ring", category = "Ring", purity = "22K", grossWeight = 5.0)
    private val chain = StockItem(tagNo = "T0002", name = "Rope Chain", category = "Chain", purity = "18K", grossWeight = 10.0, huid = "AB12CD")
    private val bangle = StockItem(tagNo = "T0003", name = "Old Bangle", category = "Bangle", purity = "22K", grossWeight = 2.0, status = "SOLD")

    /** Opens the shop with the three pieces and rates in place, on the STOCK tab. */
    private fun openStockTab() {
        openShop()
        compose.runOnUiThread {
            vm.saveRates(mapOf("22K" to 6000.0, "18K" to 5000.0))
            listOf(ring, chain, bangle).forEach(vm::saveStock)
        }
        // Both saves finish asynchronously, so the wait covers the stock count and the rates;
        // prices on the tab need the rates.
        compose.waitUntil(10_000) { vm.state.value.stock.size == 3 && vm.state.value.rates.isNotEmpty() }
        compose.onNodeWithText("Stock").performClick()
        compose.waitForText("Scan Barcode")
    }

    /**
     * True only when exactly the named pieces are on screen: for each of the three, "shown" must
     * equal "named". For example, shows("Rope Chain") stays false while Gold Ring or Old Bangle is
     * still visible.
     */
    private fun shows(vararg names: String) = listOf("Gold Ring", "Rope Chain", "Old Bangle").all { compose.textShown(it) == it in names }

    @Test fun stockTabSearchesFiltersShowsSoldAndPricesAtTodaysRate() {
        openStockTab()
        // The sold bangle is hidden by default, so only the two unsold pieces appear.
        compose.waitUntil(10_000) { shows("Gold Ring", "Rope Chain") }
        assertTrue(compose.textShown("₹30,000") && compose.textShown("₹50,000")) // 5 g × 6000, 10 g × 5000
        compose.onNodeWithText("Search name, tag, HUID…").assertExists()
        val search = compose.onNode(hasSetTextAction()) // the tab's one field
        // Lower-case "rope" still finds "Rope Chain", so the name match ignores case.
        search.performTextInput("rope")
        compose.waitUntil(5_000) { shows("Rope Chain") }
        // The tag matches regardless of case, and a part of a HUID ("ab12" of AB12CD) matches too.
        search.performTextReplacement("t0001")
        compose.waitUntil(5_000) { shows("Gold Ring") }
        search.performTextReplacement("ab12")
        compose.waitUntil(5_000) { shows("Rope Chain") }
        search.performTextReplacement("")
        // With the search cleared, the clickable node whose text is exactly "Ring" is the category
        // chip, which narrows the list to Gold Ring.
        compose.onNode(hasText("Ring") and hasClickAction()).performClick()
        compose.waitUntil(5_000) { shows("Gold Ring") }
        // A second tap on the chip clears the category. "Sold (1)" counts the one sold piece, and
        // selecting it adds the bangle to the two unsold ones.
        compose.onNode(hasText("Ring") and hasClickAction()).performClick()
        compose.onNodeWithText("Sold (1)").performClick()
        compose.waitUntil(5_000) { shows("Gold Ring", "Rope Chain", "Old Bangle") }
    }

    @Test fun addEditAndDeleteStockPieces() {
        // Uses openShop, not openStockTab, so stock starts empty and the first suggested tag is
        // T0001.
        openShop()
        compose.onNodeWithText("Stock").performClick()
        compose.onNodeWithText("Add Item").performClick()
        compose.waitForText("Item name *")
        val save = compose.onNode(hasText("Add to Stock") and hasClickAction())
        compose.onNode(hasText("Tag no.") and hasText("T0001")).assertExists() // suggested
        save.assertIsNotEnabled() // no name, no weight
        compose.onNodeWithText("Item name *").performTextInput("Jhumka")
        compose.onNodeWithText("Gross wt *").performTextInput("8.5")
        compose.onNodeWithText("Stone wt").performTextInput("0.5")
        compose.onNodeWithText("Making").performTextInput("400")
        compose.onNodeWithText("HUID").performTextInput("ab-12 cd")
        // Net weight = gross 8.5 − stone 0.5 = 8.000 g.
        compose.waitForText("Net (metal) weight: 8.000 g")
        // The photo: "Take Photo" hands the camera app a file of the app's own to fill.
        compose.onNodeWithText("Take Photo").performClick()
        // Robolectric records the camera intent instead of launching an app, so the test can read
        // its extras.
        val camera = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION") val out = camera.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.torvotor.ujkhataapp.fileprovider", out.authority)
        // The button turns enabled once the name and gross weight are filled.
        save.assertIsEnabled().performClick()
        compose.waitUntil(10_000) { vm.state.value.stock.size == 1 }
        val saved = vm.state.value.stock.single()
        // The HUID typed as "ab-12 cd" is stored as "AB12CD": upper-cased, with the dash and space
        // removed.
        assertEquals(listOf("Jhumka", "T0001", "AB12CD"), listOf(saved.name, saved.tagNo, saved.huid))
        assertEquals(8.0, saved.netWeight, 0.0)
        assertEquals(400.0, saved.makingValue, 0.0)
        // The id and the time are filled in on save, not by the form.
        assertTrue(saved.id.isNotBlank() && saved.time > 0)

        // A second piece: a taken tag is refused until changed.
        compose.onNodeWithText("Home").performClick()
        // Adding from Home is a second way in, and the suggested tag moves on to T0002 because
        // T0001 is taken.
        compose.onNodeWithText("Add stock").performClick()
        compose.waitForText("Item name *")
        compose.onNode(hasText("Tag no.") and hasText("T0002")).assertExists()
        compose.onNodeWithText("Item name *").performTextInput("Chain")
        compose.onNodeWithText("Gross wt *").performTextInput("5")
        // Lower-case "t0001" still clashes with T0001. The next step finds the field by "T0001",
        // so the field shows the entry upper-cased.
        compose.onNode(hasText("Tag no.") and hasText("T0002")).performTextReplacement("t0001")
        compose.waitForText("Already used")
        save.assertIsNotEnabled()
        compose.onNode(hasText("Tag no.") and hasText("T0001")).performTextReplacement("T0009")
        save.assertIsEnabled().performClick()
        // The free tag T0009 lets the second piece save, giving two pieces.
        compose.waitUntil(10_000) { vm.state.value.stock.size == 2 }

        // Edit the first piece: same id, new name.
        compose.onNodeWithText("Stock").performClick()
        compose.onNodeWithText("Jhumka").performClick()
        compose.waitForText("Edit Item")
        compose.onNode(hasText("Item name *") and hasText("Jhumka")).performTextReplacement("Jhumka Pair")
        compose.onNodeWithText("Save Changes").performClick()
        compose.waitUntil(10_000) { vm.state.value.stock.any { it.name == "Jhumka Pair" } }
        // Editing keeps the same document id, so the piece is updated rather than added again.
        assertEquals(saved.id, vm.state.value.stock.first { it.name == "Jhumka Pair" }.id)

        // Delete it after the confirm: the second icon of the sheet's header (print tag, delete, close).
        compose.waitForText("Jhumka Pair")
        compose.onNodeWithText("Jhumka Pair").performClick()
        compose.waitForText("Edit Item")
        // Picks clickable nodes that sit beside the "Edit Item" title; the index depends on the
        // header's icon order.
        compose.onAllNodes(hasClickAction() and androidx.compose.ui.test.hasAnySibling(hasText("Edit Item")))[1].performClick()
        compose.waitForText("Delete this item?")
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()
        // Only the second piece, "Chain", is left.
        compose.waitUntil(10_000) { vm.state.value.stock.map { it.name } == listOf("Chain") }
    }

    @Test fun scanShowsTheScannerErrorAndFindByCodeResolvesScannedValues() {
        openStockTab()
        // What a scan hands on: tag no. (any case), HUID, or the document id.
        val v = vm
        val chainId = v.state.value.stock.first { it.name == "Rope Chain" }.id
        // Surrounding spaces are trimmed and case is ignored before matching the tag.
        assertEquals("Gold Ring", v.findByCode(" t0001 ")?.name)
        assertEquals("Rope Chain", v.findByCode("ab12cd")?.name)
        assertEquals("Rope Chain", v.findByCode(chainId)?.name)
        // An unknown tag and a blank code both resolve to null.
        assertNull(v.findByCode("T0404"))
        assertNull(v.findByCode("  "))
        // Robolectric starts no manifest provider or component discovery: start ML Kit as its MlKitInitProvider does.
        MlKitContext.initializeIfNeeded(compose.activity.applicationContext, listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
        // Clears earlier toasts so that waitForToast sees the one from this tap.
        ShadowToast.reset()
        compose.onNodeWithText("Scan Barcode").performClick()
        // The real ML Kit client is built and started; with no Play services its failure is the message.
        assertEquals("Couldn't open the scanner. Update Google Play services and try again.", compose.waitForToast("Couldn't open the scanner"))
    }

    /**
     * Tag PDFs are made with the PdfNativesStandIn shadow installed.
     */
    @Config(shadows = [com.torvotor.ujkhataapp.PdfNativesStandIn::class])
    @Test fun oneTagWithASlashInItsNumberIsShared() {
        openShop()
        // A tag number with a slash tests how the PDF file is named.
        compose.runOnUiThread { vm.saveStock(StockItem(tagNo = "A/12", name = "Nath", purity = "22K", grossWeight = 1.0)) }
        compose.onNodeWithText("Stock").performClick()
        compose.waitForText("Nath"); compose.onNodeWithText("Nath").performClick()
        compose.onNode(androidx.compose.ui.test.hasContentDescription("Print tag")).performClick()
        compose.waitForText("Make PDF (1 tag)"); compose.onNodeWithText("Make PDF (1 tag)").performClick()
        // The PDF is handed to a share chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
        // The slash in "A/12" becomes "_" in the file name, since a slash in a path separates
        // directories.
        assertTrue(File(compose.activity.cacheDir, "receipts/Tag-A_12.pdf").readText().contains("1 page(s)"))
    }

    @Config(shadows = [com.torvotor.ujkhataapp.PdfNativesStandIn::class])
    @Test fun printTagsMakesTheQrPdfSharesItAndKeepsThePaperChoice() {
        openStockTab()
        compose.onNodeWithText("Print All Tags").performClick()
        // Only two of the three pieces get tags: the sold bangle is left out.
        compose.waitForText("Make PDF (2 tags)")
        compose.onNodeWithText(TagFormat.LABEL_50x25.label).performClick()
        compose.onNodeWithText("Make PDF (2 tags)").performClick()
        val prefs = compose.activity.getSharedPreferences("tag_print", Context.MODE_PRIVATE)
        // The chosen paper is kept in the "tag_print" preferences under "format", as the enum
        // name.
        assertEquals("LABEL_50x25", prefs.getString("format", null))
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        // The file name carries the tag count, and the written PDF has one page per tag.
        assertTrue(File(compose.activity.cacheDir, "receipts/Tags-2.pdf").readText().contains("2 page(s)"))
        // The sheet opens again, after a restart, on the label chosen last.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Print All Tags")
        compose.onNodeWithText("Print All Tags").performClick()
        compose.waitForText("Make PDF (2 tags)")
        compose.onNode(hasText(TagFormat.LABEL_50x25.label) and androidx.compose.ui.test.isSelected()).assertExists()
    }
}
