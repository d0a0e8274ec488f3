/*
 * Checks the plan screen opened from the account menu. With no subscription it shows both prices,
 * the free trial notice and no cancel action. With an active cloud subscription written straight
 * to Firestore it shows the renewal date, and cancelling turns it into a cancelled plan that stays
 * on until that same date.
 */
package com.torvotor.ujkhataapp.storage

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.BuildConfig
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.openPlans
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import java.util.UUID

/** J11 (the plan screen from the account menu) and J14 (cancelling a running plan). */
@RunWith(RobolectricTestRunner::class)
class StoragePlanTest {
    @get:Rule(order = 0) val app = AppStart(email = "plan-${UUID.randomUUID()}@example.com")
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()


    @Test
    fun accountMenuShowsBothPlansWithPricesAndTheTrialNotice() {
        compose.openPlans("P")
        // Prices come from BuildConfig, so the check follows the build's values.
        assertTrue(compose.textShown("₹${BuildConfig.PHONE_PRICE}"))
        assertTrue(compose.textShown("₹${BuildConfig.CLOUD_PRICE}"))
        assertTrue(compose.textShown("You're on the free trial: 1 Girvi entry, 1 bill and 1 estimate", substring = true))
        assertTrue(compose.textShown("Continue - pay later"))
        assertTrue(compose.textShown("Move data to cloud"))
        assertFalse(compose.textShown("Cancel"))
    }

    @Test
    fun cancellingARunningPlanShowsTheNoticeThenTheCancelledState() {
        compose.openPlans("P")
        // 20L keeps the product in Long: 20 days is 1,728,000,000 ms.
        val paidUntil = System.currentTimeMillis() + 20L * 86_400_000
        FirebaseFirestore.getInstance().document("users/${app.uid}/meta/subscription")
            .set(mapOf("plan" to "cloud", "status" to "active", "paidUntil" to Timestamp(Date(paidUntil))))
        // Formatted with the same pattern and DateFormatter locale as the screen's text, so the
        // dates match.
        val until = SimpleDateFormat("d MMM yyyy", DateFormatter.locale()).format(Date(paidUntil))
        compose.waitForText("Cloud plan · Active")
        assertTrue(compose.textShown("₹${BuildConfig.CLOUD_PRICE}/month · renews on $until"))
        assertFalse(compose.textShown("You're on the free trial", substring = true))

        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        compose.waitForText("Cancel Cloud plan?")
        compose.onNodeWithText("Cancel plan").performClick()
        compose.waitForText("Cancelled. Cloud stays on until your paid month ends.", timeoutMs = 20_000)
        compose.waitForText("Cloud plan · Cancelled")
        assertTrue(compose.textShown("Stays on until $until"))
        // With the plan cancelled, the cancel action is no longer offered.
        assertFalse(compose.textShown("Cancel"))
    }
}
