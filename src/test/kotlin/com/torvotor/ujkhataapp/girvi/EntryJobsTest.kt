/*
 * Runs the customer's jewellery-entry page of MainActivity end to end under Robolectric, through
 * the Compose UI. Each test calls start first, which clears the FileProvider cache and waits for
 * the empty customer list. It then puts data in through KhataViewModel on the UI thread, opens the
 * customer with openCustomer, acts on the screen and checks both view-model state and shown text.
 * Expected money is recomputed with InterestCalculator and formatted with toIndianRupees, so the
 * checks follow the app's own arithmetic rather than fixed figures. Share and reminder checks read
 * the next activity started from the activity's Robolectric shadow, and PDF checks list files in
 * the cache's receipts folder.
 */
package com.torvotor.ujkhataapp.girvi

import com.torvotor.ujkhataapp.PdfNativesStandIn
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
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
import com.torvotor.ujkhataapp.core.photos.PhotoStore
import com.torvotor.ujkhataapp.core.utils.FreeUsage
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.ShopDetails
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.ZonedDateTime

/** Girvi entry jobs J20-J26: a customer's pledged items, opened from the customer list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")
class EntryJobsTest {
    /**
     * Order 0 makes AppStart apply before the compose rule at order 1 launches MainActivity. The
     * random UUID gives every test instance an email of its own.
     */
    @get:Rule(order = 0) val app = AppStart(email = "t6a-${java.util.UUID.randomUUID()}@example.com", shop = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, not a stored field, so it is read only after compose.activity exists.
     * ViewModelProvider returns the same KhataViewModel instance for as long as that activity
     * lives.
     */
    private val vm get() = ViewModelProvider(compose.activity)[KhataViewModel::class.java]
    private val cid = "cust1"
    /**
     * The one customer every test uses, unless a test upserts a copy with another name or number.
     * The SMS check in j24 expects this number with its space removed.
     */
    private val customer = Customer(id = cid, customerName = "Ramesh Kumar", customerTown = "Jaipur", number = "98765 00001", time = 1L)

    /**
     * Epoch millis for now minus m calendar months in the system zone. seed passes 5, so every
     * seeded loan has about five months of interest.
     */
    private fun monthsAgo(m: Long) = ZonedDateTime.now().minusMonths(m).toInstant().toEpochMilli()

    /** Seeds the customer and, per item, one loan through the app's own view-model (other jobs' paths). */
    private fun seed(vararg items: Pair<Entry, Double>, cross: Boolean = false): List<SubEntry> {
        // Each loan gets the id "s-" plus its entry's id (entry "e1" gets "s-e1"), a 2% rate, 12
        // compounding months and a start five months back.
        val subs = items.map { (e, amt) -> SubEntry(id = "s-${e.id}", amount = amt, interestRate = 2.0, compoundingMonths = 12, time = monthsAgo(5)) }
        // All writes run in one UI-thread block in this order: the customer, then each entry
        // directly followed by its own loan.
        compose.runOnUiThread {
            vm.upsertCustomer(customer)
            items.forEachIndexed { i, (e, _) ->
                vm.upsertEntry(cid, e)
                // The rate is passed again from the sub-entry itself, so the separate rate
                // argument and the stored rate agree.
                vm.upsertSubEntry(cid, e.id, subs[i], subs[i].interestRate)
            }
        }
        // The same SubEntry objects go back in argument order, so tests can give them to
        // InterestCalculator to get the figures the screen should show.
        return subs
    }

    private fun openCustomer(name: String = customer.customerName) {
        // Taps the customer's row in the list. The search placeholder appearing is taken as the
        // sign that the customer's entry page is open.
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("Search by jewellery name…")
    }

    private fun start() {
        // FileProvider keeps its roots in a static cache; each Robolectric test has a new data dir.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // Every test calls start before anything else, so the cache is cleared before any
        // FileProvider URI is built and each test begins from the empty customer list.
        compose.waitForText("No Customers Yet", timeoutMs = 40_000)
    }

    /**
     * Matches an editable node whose text contains label. Once text is typed, the node's text
     * changes, which is why later lookups use the typed value, as in field("payal") or field("Gold
     * Ring").
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))


    private fun startedChooserStream(): Pair<Intent, Uri> {
        // nextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one started activity.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The one-argument getParcelableExtra is deprecated on newer APIs, hence the suppression.
        // The !! fails the test when the extra is absent.
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        @Suppress("DEPRECATION") val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The caller gets both the inner ACTION_SEND intent, for its flags and text, and the
        // stream URI, for its authority.
        return share to uri
    }

    /**
     * listFiles gives null when the receipts folder does not exist; orEmpty turns that into an
     * empty list, so a later single() throws instead of failing on null.
     */
    private fun receiptPdfs() = File(compose.activity.cacheDir, "receipts").listFiles().orEmpty().filter { it.name.endsWith(".pdf") }

    @Test
    fun j20_entriesWithTotalsAndSearch() {
        start()
        // Gold Ring has the larger time, 2, and is the only entry with a purity. The "22k" search
        // below depends on that purity.
        val subs = seed(Entry(id = "e1", jewellery = "Gold Ring", purity = "22K", time = 2L) to 10000.0,
            Entry(id = "e2", jewellery = "Silver Payal", time = 1L) to 4000.0)
        openCustomer()
        compose.waitForText("Gold Ring"); compose.waitForText("Silver Payal")
        // Each balance is computed with no payments (emptyList), so the expected principal and
        // interest totals are sums over both seeded loans.
        val balances = subs.map { InterestCalculator.calculateBalance(it, emptyList()) }
        val principal = balances.sumOf { it.principalOutstanding }
        val interest = balances.sumOf { it.interestOutstanding }
        compose.waitForText("Principal ${principal.toIndianRupees()}")
        assertTrue(compose.textShown("Interest ${interest.toIndianRupees()}"))
        assertTrue(compose.textShown((principal + interest).toIndianRupees()))
        // Each card shows what its item still owes.
        assertTrue(compose.textShown((balances[0].principalOutstanding + balances[0].interestOutstanding).toIndianRupees()))

        // "payal" in lower case must still match "Silver Payal", so the search ignores case.
        field("Search by jewellery").performTextInput("payal")
        // This polls because filtering shows only after recomposition. Gold Ring disappearing
        // proves the filter took effect.
        compose.waitUntil(5_000) { !compose.textShown("Gold Ring") }
        assertTrue(compose.textShown("Silver Payal"))
        // The field is now found by its current text and cleared, so both cards come back before
        // the next search.
        field("payal").performTextClearance()
        field("Search by jewellery").performTextInput("22k")   // purity matches too
        compose.waitUntil(5_000) { !compose.textShown("Silver Payal") }
        assertTrue(compose.textShown("Gold Ring"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the picked photo is decoded with ImageDecoder
    fun j21_addAndEditEntry_freeTrialAllowsOne() {
        start()
        // Only the customer is written, so the entry page opens on its empty state.
        compose.runOnUiThread { vm.upsertCustomer(customer) }
        openCustomer()
        compose.waitForText("No Jewellery Added")
        // If more than one node carries "Add Jewellery", the last one is tapped.
        compose.onAllNodesWithText("Add Jewellery").onLast().performClick()
        compose.waitForText("New Jewellery Entry")
        compose.onNodeWithText("Save Jewellery").assertIsNotEnabled()   // name is required
        field("Jewellery").performTextInput("Gold Ring")
        // The 22K choice is tapped by its label, and the saved purity must equal exactly "22K".
        compose.onNodeWithText("22K").performClick()
        field("Weight").performTextInput("5.5")
        compose.pickGalleryPhoto()
        val photos = File(compose.activity.filesDir, "photos/${app.uid}")
        // Save waits until a .jpg exists under photos/<uid>, so that the saved photo file can be
        // checked below.
        compose.waitUntil(10_000) { photos.listFiles().orEmpty().any { it.name.endsWith(".jpg") } }
        compose.waitForIdle()
        compose.onNodeWithText("Save Jewellery").performClick()

        // The count in entriesState reaching one shows that the save reached the view-model state.
        compose.waitUntil(10_000) { vm.entriesState.value.entries.size == 1 }
        val saved = vm.entriesState.value.entries.single()
        assertEquals("Gold Ring", saved.jewellery); assertEquals("22K", saved.purity); assertEquals(5.5, saved.weightGrams, 0.0)
        // The photo file is named after the entry's photoId and must not be empty.
        assertTrue(File(photos, "${saved.photoId}.jpg").length() > 0)
        compose.waitForText("Gold Ring")

        // Editing is not limited by the trial.
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.waitForText("Edit Jewellery")
        // The name field is found by its current text, "Gold Ring", and cleared before the new
        // name is typed.
        field("Gold Ring").performTextClearance()
        field("Jewellery").performTextInput("Gold Ring Big")
        compose.onNodeWithText("Save Changes").performClick()
        compose.waitUntil(10_000) { vm.entriesState.value.entries.singleOrNull()?.jewellery == "Gold Ring Big" }
        // An unchanged id shows that the edit updated the existing entry rather than adding a
        // second one.
        assertEquals(saved.id, vm.entriesState.value.entries.single().id)

        // A second new entry is refused: the limit message, then the storage screen.
        compose.waitForText("Gold Ring Big")
        // This taps the first node in the unmerged tree that carries the text.
        compose.onAllNodesWithText("Add Jewellery", useUnmergedTree = true)[0].performClick()
        compose.waitForIdle()
        // The latest toast must equal FreeUsage's GIRVI limit message exactly.
        assertEquals(FreeUsage.limitMessage(FreeUsage.Kind.GIRVI), ShadowToast.getTextOfLatestToast())
        // "Cloud backup" marks the storage screen. The new-entry sheet must not have opened, and
        // the count must still be one.
        compose.waitForText("Cloud backup")
        assertFalse(compose.textShown("New Jewellery Entry"))
        assertEquals(1, vm.entriesState.value.entries.size)
    }

    @Test
    fun j22_deleteEntryAfterConfirm() {
        start()
        // Index 1 keeps Silver Payal's 4000 loan, the item expected to survive the delete.
        val kept = seed(Entry(id = "e1", jewellery = "Gold Ring", time = 2L) to 20000.0,
            Entry(id = "e2", jewellery = "Silver Payal", time = 1L) to 4000.0)[1]
        openCustomer()
        compose.waitForText("Silver Payal")
        val delete = { compose.onAllNodesWithContentDescription("Delete")[0] }   // newest first: Gold Ring
        // Cancel comes first, and the card must still be there afterwards, so nothing is deleted
        // without confirmation.
        delete().performClick()
        compose.waitForText("Delete Entry?")
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertTrue(compose.textShown("Gold Ring"))
        delete().performClick()
        compose.waitForText("Delete Entry?")
        // onNodeWithText matches text only, so the card icons, which carry "Delete" as a content
        // description, do not clash with the dialog's button.
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { !compose.textShown("Gold Ring") }
        // Only e2 is left in view-model state.
        assertEquals(listOf("e2"), vm.entriesState.value.entries.map { it.id })
        // Only the kept item counts, on this page and in the customer list.
        val owed = InterestCalculator.calculateBalance(kept, emptyList()).let { it.principalOutstanding + it.interestOutstanding }
        // With no payments, the expected principal line is the kept loan's own amount.
        compose.waitForText("Principal ${kept.amount.toIndianRupees()}")
        // Back is sent through the activity's OnBackPressedDispatcher on the UI thread, which
        // returns to the customer list.
        compose.activity.onBackPressedDispatcher.let { d -> compose.runOnUiThread { d.onBackPressed() } }
        compose.waitForText("1 entries")
        // Exactly two nodes must show the kept item's amount owed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(owed.toIndianRupees()).fetchSemanticsNodes().size == 2 }   // card and portfolio
    }

    @Test
    fun j23_storedPhotoOpensFullScreen() {
        start()
        val jpeg = File(compose.activity.cacheDir, "ring.jpg")
        // Writes a real 40×30 JPEG at quality 90, so there is a decodable image on disk.
        jpeg.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val photoId = java.util.UUID.randomUUID().toString()
        jpeg.copyTo(PhotoStore.fileFor(photoId))   // as importFromUri leaves a picked photo
        seed(Entry(id = "e1", jewellery = "Gold Ring", photoId = photoId, time = 1L) to 1000.0)
        openCustomer()
        compose.waitForText("Gold Ring")
        // Matches nodes with neither text nor content description. onNode needs exactly one match,
        // so the test relies on the thumbnail being the only clickable unlabelled node inside the
        // Gold Ring card.
        val noLabel = SemanticsMatcher("no label") {
            it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
                it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
        }
        compose.waitForIdle()
        compose.onNode(hasClickAction() and noLabel and hasAnyAncestor(hasText("Gold Ring", substring = true))).performClick()
        // The full-screen view is found by a node whose content description is the item's name.
        // After Close, no such node may remain.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Gold Ring")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Gold Ring")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun j24_whatsAppReminderCarriesTotals() {
        start()
        val subs = seed(Entry(id = "e1", jewellery = "Gold Ring", time = 1L) to 10000.0)
        openCustomer()
        compose.waitForText("Gold Ring")
        // A balance with no payments gives the three figures the message must carry.
        val b = InterestCalculator.calculateBalance(subs[0], emptyList())
        compose.waitForText("Principal ${b.principalOutstanding.toIndianRupees()}")
        compose.onNodeWithContentDescription("WhatsApp Reminder").performClick()
        // No WhatsApp app in Robolectric: the code falls back to the SMS app with the same text.
        val sent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        // The SMS address is the customer's number with its space removed.
        assertEquals("smsto:9876500001", sent.dataString)
        val body = sent.getStringExtra("sms_body")!!
        assertTrue(body, body.contains(customer.customerName))
        // Each figure must appear after its label, formatted the same way as on screen.
        assertTrue(body, body.contains("(Principal): ${b.principalOutstanding.toIndianRupees()}"))
        assertTrue(body, body.contains("(Interest): ${b.interestOutstanding.toIndianRupees()}"))
        assertTrue(body, body.contains("(Total Due): ${(b.principalOutstanding + b.interestOutstanding).toIndianRupees()}"))
    }

    @Test
    fun j24_whatsAppChatGetsTheCountryCodeOnce() {
        start()
        val whatsApp = android.content.ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(compose.activity.packageManager).apply {
            // Registers an activity of that package that handles https VIEW intents, so the chat
            // path is taken instead of the SMS fallback.
            addActivityIfNotPresent(whatsApp)
            addIntentFilterForActivity(whatsApp, android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        seed(Entry(id = "e1", jewellery = "Gold Ring", time = 1L) to 10000.0)
        // The number already starts with +91, and the wa.me URL must still carry 91 only once:
        // 919876500001.
        compose.runOnUiThread { vm.upsertCustomer(customer.copy(number = "+91 98765 00001")) }
        openCustomer()
        compose.waitForText("Principal ₹10,000.00")
        compose.onNodeWithContentDescription("WhatsApp Reminder").performClick()
        val chat = shadowOf(compose.activity).nextStartedActivity
        assertEquals("com.whatsapp", chat.`package`)
        // The message follows as the text query parameter.
        assertTrue(chat.dataString, chat.dataString!!.startsWith("https://wa.me/919876500001?text="))
    }

    @Test
    @Config(shadows = [PdfNativesStandIn::class])
    fun j25_longStatementRunsOnToASecondPage_nameWithASlash() {
        start()
        // Nine entries of 1000 each, with times 1 to 9, so the principal shown is 9,000.
        seed(*(1..9).map { Entry(id = "e$it", jewellery = "Ring $it", time = it.toLong()) to 1000.0 }.toTypedArray())
        // The name contains a slash, which must appear as an underscore in the PDF file name.
        compose.runOnUiThread { vm.upsertCustomer(customer.copy(customerName = "Ramesh/Kumar")) }
        openCustomer("Ramesh/Kumar")
        compose.waitForText("Principal ₹9,000.00")
        compose.onNodeWithContentDescription("Export PDF").performClick()
        startedChooserStream()
        val pdf = receiptPdfs().single()
        // The file name starts with "receipt_", then the name with its slash turned into "_".
        assertTrue(pdf.name, pdf.name.startsWith("receipt_Ramesh_Kumar_"))
        assertTrue(pdf.readText().contains("% 2 page(s)"))   // nine loans fill more than one page
    }

    @Test
    @Config(shadows = [PdfNativesStandIn::class])
    fun j25_loanStatementPdfShared() {
        start()
        seed(Entry(id = "e1", jewellery = "Gold Ring", time = 1L) to 10000.0)
        openCustomer()
        compose.waitForText("Gold Ring")
        compose.waitForText("Principal ₹10,000.00")
        compose.onNodeWithContentDescription("Export PDF").performClick()
        val (share, uri) = startedChooserStream()
        // The share intent must grant read permission on its URI to the receiving app.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The stream URI must come from the app's FileProvider authority, not a file path.
        assertEquals("com.torvotor.ujkhataapp.fileprovider", uri.authority)
        val pdf = receiptPdfs().single()
        assertTrue(pdf.name.startsWith("receipt_Ramesh_Kumar_"))
        assertTrue(pdf.length() > 0)
    }

    @Test
    @Config(shadows = [PdfNativesStandIn::class])
    fun j26_girviReceiptPdfViaReceiptSheet() {
        start()
        seed(Entry(id = "e1", jewellery = "Gold Ring", time = 1L) to 10000.0)
        openCustomer()
        compose.waitForText("Gold Ring")
        compose.onNodeWithContentDescription("Receipt").performClick()
        compose.waitForText("Girvi receipt")
        field("Shop name").performTextInput("Shree Jewellers")
        // The three shop fields are typed in, and the test later checks that the shop name was
        // stored through ShopDetails.
        field("Shop phone").performTextInput("0141222333")
        field("Shop address").performTextInput("Johari Bazar")
        compose.onNodeWithText("Share receipt").performClick()
        // peekNextStartedActivity only looks, so startedChooserStream can still take the intent
        // afterwards. The wait is needed because sharing starts only after the PDF is written.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val (share, _) = startedChooserStream()
        // Besides the PDF stream, the share intent carries text that names the item.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Gold Ring"))
        assertEquals("Shree Jewellers", ShopDetails.load(compose.activity).name)
        val pdf = receiptPdfs().single()
        assertTrue(pdf.length() > 0)
        compose.waitUntil(5_000) { !compose.textShown("Girvi receipt") }   // the sheet closes once shared
    }
}
