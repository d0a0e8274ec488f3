/*
 * Drives the phone plan card through MainActivity under Robolectric. One test opens the unpaid
 * phone checkout and resumes without a result, expecting no plan and local mode. The other signs
 * in a user with an active cloud subscription, adds a customer in cloud mode and moves the data to
 * the phone.
 */
package com.torvotor.ujkhataapp.storage

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.openCheckout
import com.torvotor.ujkhataapp.openPlans
import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.idleMainUntil
import com.torvotor.ujkhataapp.presentation.KhataViewModel
import com.torvotor.ujkhataapp.presentation.storage.StorageMode
import com.torvotor.ujkhataapp.presentation.storage.StorageViewModel
import com.torvotor.ujkhataapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date
import java.util.UUID

/** J13: the phone card of the plan screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp-xxhdpi")   // the portfolio card and the customer's card both in view
class PhonePlanTest {
    /**
     * Order 0 makes AppStart the outer rule, so its setup runs before the compose rule launches
     * MainActivity, and the random address gives each run its own user.
     */
    @get:Rule(order = 0) val app = AppStart(email = "phone-${UUID.randomUUID()}@example.com")
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity each time; the provider is scoped to that activity, so every read
     * returns the same StorageViewModel.
     */
    private val storage get() = ViewModelProvider(compose.activity)[StorageViewModel::class.java]


    @Test
    fun noPlanContinueOnThePhoneOpensTheUnpaidPhoneCheckoutAndReturningWithoutAResultClearsIt() {
        compose.openPlans("P")
        compose.openCheckout("Continue - pay later") { storage.state.value.pendingPhone }
        assertFalse(storage.state.value.pendingCloud)
        assertEquals("Opening payment…", storage.state.value.busy)
        // The checkout is left without a result: the app comes back to the foreground.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("If you approved autopay, your plan turns on automatically in a minute.")
        assertNull(storage.state.value.busy)
        assertFalse(storage.state.value.hasActivePlan)
        assertEquals(StorageMode.LOCAL, storage.state.value.mode)
    }

    @Test
    fun withAPlanInTheCloudTheCloudDataComesDownAndTheAppSwitchesToLocal() {
        compose.waitForText("Add Customer", substring = true, timeoutMs = 40_000)
        // Another user signs in whose cloud plan is running: the app picks the cloud for them.
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        // The uid is the first 28 hex characters of the token's SHA-256, so a fresh UUID gives a
        // user with no documents yet.
        auth.signInWithCredential(GoogleAuthProvider.getCredential("local-google:phone2-${UUID.randomUUID()}@example.com", null))
        val uid = auth.currentUser!!.uid
        // 30L keeps the product in Long: 30 × 86,400,000 is 2,592,000,000 ms, past the Int
        // maximum.
        FirebaseFirestore.getInstance().document("users/$uid/meta/subscription")
            .set(mapOf("plan" to "cloud", "status" to "active", "paidUntil" to Timestamp(Date(System.currentTimeMillis() + 30L * 86_400_000))))
        // Auth and snapshot listeners are posted to the main looper, so the switch to cloud mode
        // shows only once that looper runs.
        idleMainUntil(20_000) { storage.state.value.uid == uid && storage.state.value.mode == StorageMode.CLOUD }
        compose.waitForText("Add Customer", substring = true, timeoutMs = 20_000)
        compose.runOnUiThread {
            ViewModelProvider(compose.activity)[KhataViewModel::class.java]
                .upsertCustomer(Customer(id = "c9", customerName = "Ravi Verma", customerTown = "Pune", time = 1L))
        }
        compose.waitForText("Ravi Verma")
        // The document under this uid's Khata collection shows the customer was written to the
        // cloud store.
        assertTrue(FirebaseFirestore.getInstance().document("users/$uid/Khata/c9").get().result.exists())

        compose.openPlans("P")
        compose.onNodeWithText("Move data to this phone").performScrollTo().performClick()
        compose.waitForText("Move to phone storage?")
        compose.onNodeWithText("Move").performClick()
        compose.waitForText("Data copied to this phone. Your cloud copy is still there.", timeoutMs = 20_000)
        assertEquals(StorageMode.LOCAL, storage.state.value.mode)
        // Reads straight from the local repository, so the check holds whatever the screen shows.
        val local = runBlocking { storage.repositoryFor(StorageMode.LOCAL).getCustomerById("c9") }
        assertEquals("Ravi Verma", local?.customerName)
    }
}
