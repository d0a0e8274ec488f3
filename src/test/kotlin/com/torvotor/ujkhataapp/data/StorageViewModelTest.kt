/*
 * Drives StorageViewModel under Robolectric for a freshly signed-in user and follows its state as
 * the user's subscription document in Firestore changes. The view model is made through a factory
 * into a store the test owns. Each check waits on the main looper with idleMainUntil until the
 * state reflects the last write.
 */
package com.torvotor.ujkhataapp.data

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.idleMainUntil
import com.torvotor.ujkhataapp.presentation.storage.StorageMode
import com.torvotor.ujkhataapp.presentation.storage.StorageViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StorageViewModelTest {
    @get:Rule val app = AppStart(email = "plan-${UUID.randomUUID()}@example.com")
    /**
     * Cleared after each test, which clears the view model it holds.
     */
    private val store = ViewModelStore()

    @After fun clear() = store.clear()

    @Test
    fun userWithNoPlanGetsLocalAndAWrittenPlanTurnsItOn() {
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(ApplicationProvider.getApplicationContext<Application>()))[StorageViewModel::class.java]
        // Waits until mode is set; before that the state has not been worked out.
        idleMainUntil { vm.state.value.mode != null }
        with(vm.state.value) {
            assertEquals(app.uid, uid)
            assertEquals(StorageMode.LOCAL, mode)
            // With no subscription document the user lands in LOCAL with the plan already known.
            assertTrue(isReady && planKnown)
            assertFalse(hasActivePlan || cloudPlanExpired || phonePlanExpired)
        }

        val day = 24 * 60 * 60 * 1000L
        val subscription = FirebaseFirestore.getInstance().document("users/${app.uid}/meta/subscription")
        // An active cloud plan paid 30 days ahead.
        subscription.set(mapOf("plan" to "cloud", "status" to "active", "paidUntil" to Timestamp(Date(System.currentTimeMillis() + 30 * day))))
        idleMainUntil { vm.state.value.hasActivePlan }
        with(vm.state.value) {
            assertTrue(hasCloudPlan)
            assertEquals("cloud", activePlan)
            assertEquals(StorageMode.LOCAL, mode) // a stored mode is kept
        }

        // Once the paid period has passed, the plan is off and the phone plan counts as expired.
        subscription.set(mapOf("plan" to "cloud", "status" to "halted", "paidUntil" to Timestamp(Date(System.currentTimeMillis() - day))))
        idleMainUntil { !vm.state.value.hasActivePlan }
        assertTrue(vm.state.value.phonePlanExpired)
    }
}
