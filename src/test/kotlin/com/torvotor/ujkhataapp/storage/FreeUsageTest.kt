/*
 * Checks the free trial kept by FreeUsage as MainActivity binds it to the signed-in user and their
 * plan. allowed() reads canAdd for every Kind in declaration order, with GIRVI first. Each check
 * waits until StorageViewModel reports that the plan is known, so the binding is in place before
 * asserting. The tests show that used marks survive a rebind, are kept apart per user, and are
 * lifted by an active plan.
 */
package com.torvotor.ujkhataapp.storage

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.core.utils.FreeUsage
import com.torvotor.ujkhataapp.core.utils.FreeUsage.Kind
import com.torvotor.ujkhataapp.idleMainUntil
import com.torvotor.ujkhataapp.presentation.storage.StorageViewModel
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.UUID

/** The free trial as MainActivity binds it: one girvi entry, one bill, one estimate per user with no plan. */
@RunWith(RobolectricTestRunner::class)
class FreeUsageTest {
    private val email = "trial-${UUID.randomUUID()}@example.com"
    @get:Rule(order = 0) val app = AppStart(email = email)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val storage get() = ViewModelProvider(compose.activity)[StorageViewModel::class.java]
    /**
     * One entry per Kind in declaration order. Marking GIRVI alone gives [false, true, true], so
     * GIRVI comes first.
     */
    private fun allowed() = Kind.entries.map(FreeUsage::canAdd)

    /**
     * Signs out first so the next sign-in switches user. It waits until the view model shows the
     * new uid and its plan, then idles so the activity can rebind FreeUsage.
     */
    private fun signIn(mail: String): String {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.signInWithCredential(GoogleAuthProvider.getCredential("local-google:$mail", null))
        val uid = auth.currentUser!!.uid
        idleMainUntil(20_000) { storage.state.value.uid == uid && storage.state.value.planKnown }
        compose.waitForIdle()
        return uid
    }

    @Test
    fun oneOfEachPerUserKeptAcrossRestarts() {
        compose.waitForText("Add Customer", substring = true, timeoutMs = 40_000)
        // Until the plan is known and found missing, canAdd could reflect an earlier binding.
        idleMainUntil { storage.state.value.planKnown && !FreeUsage.hasPlan }
        assertEquals(listOf(true, true, true), allowed())
        FreeUsage.markUsed(Kind.GIRVI)
        assertEquals(listOf(false, true, true), allowed())
        FreeUsage.markUsed(Kind.BILL)
        FreeUsage.markUsed(Kind.ESTIMATE)
        assertEquals(listOf(false, false, false), allowed())

        // Restart: a fresh start knows no user until the activity binds one again.
        FreeUsage.bind(null, false)
        compose.activityRule.scenario.recreate()
        idleMainUntil(20_000) { storage.state.value.planKnown }
        compose.waitForIdle()
        assertEquals(listOf(false, false, false), allowed())

        // Another user on this phone has a trial of their own; the first user's stays used.
        signIn("trial2-${UUID.randomUUID()}@example.com")
        assertEquals(listOf(true, true, true), allowed())
        signIn(email)
        assertEquals(listOf(false, false, false), allowed())
    }

    @Test
    fun aRunningPlanLiftsTheLimits() {
        compose.waitForText("Add Customer", substring = true, timeoutMs = 40_000)
        idleMainUntil { storage.state.value.planKnown && !FreeUsage.hasPlan }
        // Uses up every kind, so any canAdd that turns true afterwards comes from the plan.
        Kind.entries.forEach(FreeUsage::markUsed)
        assertEquals(listOf(false, false, false), allowed())
        FirebaseFirestore.getInstance().document("users/${app.uid}/meta/subscription").set(mapOf(
            "plan" to "phone", "status" to "active", "paidUntil" to Timestamp(Date(System.currentTimeMillis() + 30L * 86_400_000))))
        idleMainUntil(20_000) { storage.state.value.hasActivePlan }
        // FreeUsage learns of the plan after the view model does, hence a second wait.
        compose.waitUntil(20_000) { FreeUsage.hasPlan }
        assertEquals(listOf(true, true, true), allowed())
    }
}
