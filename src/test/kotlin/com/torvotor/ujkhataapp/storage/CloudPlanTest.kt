/*
 * Checks the cloud card on the plans screen under Robolectric, with a fresh user per test. One
 * test writes an active cloud subscription straight into Firestore and waits for StorageViewModel
 * to see it. It then moves a locally saved customer up to Firestore and checks that the mode
 * switched to CLOUD. The other test has no plan: it starts the checkout and cancels it through the
 * activity's payment-error callback.
 */
package com.torvotor.ujkhataapp.storage

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.Timestamp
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.UUID

/** J12: the cloud card of the plan screen, opened from the account menu. */
@RunWith(RobolectricTestRunner::class)
class CloudPlanTest {
    @get:Rule(order = 0) val app = AppStart(email = "cloud-${UUID.randomUUID()}@example.com")
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val storage get() = ViewModelProvider(compose.activity)[StorageViewModel::class.java]
    /**
     * The document the plan state is read from, under this test's user.
     */
    private val subscription get() = FirebaseFirestore.getInstance().document("users/${app.uid}/meta/subscription")


    @Test
    fun withACloudPlanThePhoneDataIsCopiedUpAndTheAppSwitchesToCloud() {
        compose.openPlans("C")
        // A customer saved on the phone first, so the move has data to copy.
        compose.runOnUiThread {
            ViewModelProvider(compose.activity)[KhataViewModel::class.java]
                .upsertCustomer(Customer(id = "c1", customerName = "Sita Devi", customerTown = "Agra", time = 1L))
        }
        // Paid for 30 days from now: 30 × 86,400,000 ms.
        subscription.set(mapOf("plan" to "cloud", "status" to "active", "paidUntil" to Timestamp(Date(System.currentTimeMillis() + 30L * 86_400_000))))
        idleMainUntil { storage.state.value.hasCloudPlan }

        compose.onNodeWithText("Move data to cloud").performScrollTo().performClick()
        compose.waitForText("Now saving to the cloud.", substring = true, timeoutMs = 20_000)
        assertEquals(StorageMode.CLOUD, storage.state.value.mode)
        // The copy lands under users/<uid>/Khata/ with the customer's id.
        val cloud = FirebaseFirestore.getInstance().document("users/${app.uid}/Khata/c1").get().result
        assertEquals("Sita Devi", cloud.getString("customerName"))
        assertTrue(storage.state.value.hasCloudPlan)
    }

    @Test
    fun noPlanMoveToCloudOpensTheUnpaidCheckoutAndACancelClearsIt() {
        compose.openPlans("C")
        // With no plan, the card starts the checkout, and the wait ends when a cloud purchase is
        // pending.
        compose.openCheckout("Move data to cloud") { storage.state.value.pendingCloud }
        assertEquals("Opening payment…", storage.state.value.busy)
        // An error with code 0 and no details is shown as a cancel, and it clears the busy state.
        compose.activity.onPaymentError(0, null, null)
        compose.waitForText("Payment cancelled.")
        assertNull(storage.state.value.busy)
        assertFalse(storage.state.value.hasActivePlan)
        assertEquals(StorageMode.LOCAL, storage.state.value.mode)
    }
}
