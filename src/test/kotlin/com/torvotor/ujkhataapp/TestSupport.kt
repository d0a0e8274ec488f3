package com.torvotor.ujkhataapp

import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.core.utils.AppMode
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Put before the compose rule (order = 0): empties the Firestore and Auth stand-ins (they are process-wide),
 * signs a user in through the Auth stand-in when [email] is given, and picks the girvi or shop book,
 * all before MainActivity starts.
 */
class AppStart(private val email: String? = "tester@example.com", private val shop: Boolean = false) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            FirebaseFirestore.getInstance().clearPersistence()
            FirebaseAuth.getInstance().signOut()
            if (email != null) FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("local-google:$email", null))
            AppMode.set(shop)
            // No Play services here: Razorpay's advertising-id lookup must fail at once, not wait for ever on the
            // serial AsyncTask queue that its later checkouts' tasks line up behind.
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
            base.evaluate()
        }
    }

    val uid: String get() = FirebaseAuth.getInstance().currentUser!!.uid
}

/** Waits (real time: Room, DataStore and the stand-ins' listeners run off the test thread) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.textShown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Shop mode: answers the first-use GST question, then opens the shop books grid tile [title] on the HOME tab. */
fun ComposeTestRule.openShopBook(title: String) {
    // FileProvider keeps its roots in a static cache; each Robolectric test has a new data dir.
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    waitForText("No, without GST")
    onAllNodes(hasText("No, without GST"), useUnmergedTree = true)[0].performClick()
    waitUntil(10_000) { onAllNodes(androidx.compose.ui.test.hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(androidx.compose.ui.test.hasScrollToNodeAction())[0].performScrollToNode(hasText(title))
    onAllNodes(hasText(title), useUnmergedTree = true)[0].performClick()
}

/**
 * For layer tests without a compose rule: runs the main looper (the stand-ins' listeners and viewModelScope
 * post there) until [done] holds, failing after [timeoutMs] of real time.
 */
fun idleMainUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Waits (real time: the ML Kit client fails off the test thread) until the latest toast contains [text]; returns that toast. */
fun ComposeTestRule.waitForToast(text: String, timeoutMs: Long = 10_000): String? {
    val end = System.currentTimeMillis() + timeoutMs
    while (org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.contains(text) != true && System.currentTimeMillis() < end) {
        Thread.sleep(200); waitForIdle()
    }
    return org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
}

/** Every text on screen (all windows, unmerged), for a failure message. */
fun ComposeTestRule.screenTexts(): List<String> = onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
    .flatMap { root -> generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten() }
    .flatMap { n -> n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription).orEmpty() }

/** A rule (put after the compose rule) that prints the screen's texts when a test fails. */
fun ComposeTestRule.screenDump() = object : org.junit.rules.TestWatcher() {
    override fun failed(e: Throwable, d: Description) = println("SCREEN " + screenTexts())
}

/** Taps Gallery and answers the picker the way Android would: RESULT_OK with the picked image's uri. */
fun AndroidComposeTestRule<*, out androidx.activity.ComponentActivity>.pickGalleryPhoto() {
    val jpeg = java.io.File(activity.cacheDir, "picked.jpg")
    jpeg.outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    onNodeWithText("Gallery").performClick()
    waitForIdle()
    val shadow = org.robolectric.Shadows.shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    runOnUiThread { shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(jpeg))) }
}

/** From the girvi home through the account menu (its avatar shows [initial]) to the storage plan screen. */
fun ComposeTestRule.openPlans(initial: String) {
    waitForText("Add Customer", substring = true, timeoutMs = 40_000)
    onNodeWithText(initial).performClick()
    onNodeWithText("Backup & storage").performClick()
    waitForText("Storage & Plan", timeoutMs = 20_000)
}

/** Taps the plan screen's [button] and waits until [pending] holds and Razorpay's checkout is started for a result. */
fun AndroidComposeTestRule<*, out androidx.activity.ComponentActivity>.openCheckout(button: String, pending: () -> Boolean) {
    onNodeWithText(button).performScrollTo().performClick()
    val shadow = org.robolectric.Shadows.shadowOf(activity)
    idleMainUntil(20_000) { pending() && shadow.peekNextStartedActivityForResult() != null }
    org.junit.Assert.assertEquals("com.razorpay.CheckoutActivity", shadow.nextStartedActivityForResult.intent.component!!.className)
}

/**
 * Put between AppStart and the compose rule: KhataDatabase caches one Room database per uid in a static map,
 * so without this a test would see the records of the tests run before it in the same JVM.
 */
class FreshLocalBooks : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val f = com.torvotor.ujkhataapp.data.local.KhataDatabase::class.java.getDeclaredField("instances").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST") val map = f.get(null) as MutableMap<String, androidx.room.RoomDatabase>
            synchronized(map) {
                map.values.forEach { db -> kotlin.concurrent.thread { runCatching { db.clearAllTables() } }.join(); runCatching { db.close() } }
                map.clear()
            }
            base.evaluate()
        }
    }
}

/**
 * Robolectric has no native PDF library (PdfDocument's natives return 0 and the document reads as
 * closed). This shadow stands in for those natives only: pages are counted and writeTo emits a
 * minimal PDF, so the generators' own drawing and file and share code run unchanged.
 */
@org.robolectric.annotation.Implements(android.graphics.pdf.PdfDocument::class)
class PdfNativesStandIn {
    private var pages = 0
    @org.robolectric.annotation.Implementation fun nativeCreateDocument(): Long = 1L
    @org.robolectric.annotation.Implementation fun nativeFinishPage(doc: Long) { pages++ }
    @org.robolectric.annotation.Implementation fun nativeClose(doc: Long) {}
    @org.robolectric.annotation.Implementation fun nativeWriteTo(doc: Long, out: java.io.OutputStream, chunk: ByteArray) {
        out.write("%PDF-1.4\n% $pages page(s)\n%%EOF\n".toByteArray())
    }
    companion object {
        /** A page's canvas: a new legacy-graphics canvas, which the page releases when it is finished. */
        @JvmStatic @org.robolectric.annotation.Implementation
        fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
            android.graphics.Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, 0L) as Long
    }
}
