package com.torvotor.ujkhataapp.storage

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.AppStart
import com.torvotor.ujkhataapp.MainActivity
import com.torvotor.ujkhataapp.core.utils.DateFormatter
import com.torvotor.ujkhataapp.idleMainUntil
import com.torvotor.ujkhataapp.presentation.storage.StorageMode
import com.torvotor.ujkhataapp.presentation.storage.StorageViewModel
import com.torvotor.ujkhataapp.textShown
import com.torvotor.ujkhataapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.UUID

/** The gates MainActivity puts before the app: storage readiness (with its 5 s fallback) and plan expiry. */
@RunWith(RobolectricTestRunner::class)
class PlanGatesTest {
    @get:Rule(order = 0) val app = AppStart(email = "gate-${UUID.randomUUID()}@example.com")
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val storage get() = ViewModelProvider(compose.activity)[StorageViewModel::class.java]
    private val day = 86_400_000L

    private fun plan(uid: String, plan: String, paidUntil: Long) = FirebaseFirestore.getInstance()
        .document("users/$uid/meta/subscription")
        .set(mapOf("plan" to plan, "status" to "active", "paidUntil" to Timestamp(Date(paidUntil))))

    /** Signs another user in through the Auth stand-in; the app hears of it when the main looper runs. */
    private fun signInAnother(): String {
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        auth.signInWithCredential(GoogleAuthProvider.getCredential("local-google:gate-${UUID.randomUUID()}@example.com", null))
        return auth.currentUser!!.uid
    }

    private fun date(ms: Long) = SimpleDateFormat("d MMM yyyy", DateFormatter.locale()).format(Date(ms))

    @Test
    fun expiredPhoneOrCloudPlanShowsOnlyTheExpiredPlanScreen() {
        compose.waitForText("Add Customer", substring = true, timeoutMs = 40_000)
        // A phone plan whose paid period is over, on the phone.
        val ended = System.currentTimeMillis() - 2 * day
        plan(app.uid, "phone", ended)
        compose.waitForText("Your Phone plan ended on ${date(ended)}", substring = true, timeoutMs = 20_000)
        assertFalse(compose.textShown("Add Customer", substring = true))
        assertFalse(compose.textShown("You're on the free trial", substring = true))

        // A user on a running cloud plan works in the cloud until the plan lapses.
        val uid = signInAnother()
        plan(uid, "cloud", System.currentTimeMillis() + 30 * day)
        idleMainUntil(20_000) { storage.state.value.uid == uid && storage.state.value.mode == StorageMode.CLOUD }
        compose.waitForText("Add Customer", substring = true, timeoutMs = 20_000)
        plan(uid, "cloud", ended)
        compose.waitForText("Your Cloud plan ended on ${date(ended)}", substring = true, timeoutMs = 20_000)
        assertFalse(compose.textShown("Add Customer", substring = true))
        assertTrue(compose.textShown("Move data to this phone"))

        // Renewed: the app comes back.
        plan(uid, "cloud", System.currentTimeMillis() + 30 * day)
        compose.waitForText("Add Customer", substring = true, timeoutMs = 20_000)
    }

    @Test
    fun withNoAnswerFromTheServerANewUserStartsOnThePhoneAfterFiveSeconds() {
        compose.waitForText("Add Customer", substring = true, timeoutMs = 40_000)
        val vm = storage   // read once: the activity getter idles the main looper
        val looper = shadowOf(Looper.getMainLooper())
        val uid = signInAnother()
        // The app hears of the new user; the server's answer to its plan listener is then cut off.
        while (vm.state.value.uid != uid) looper.runOneTask()
        FirebaseFirestore.getInstance().clearPersistence()
        for (i in 0 until 200) { if (vm.state.value.modeLoaded) break; looper.idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertTrue(vm.state.value.modeLoaded)
        assertNull(vm.state.value.mode)
        looper.idleFor(Duration.ofSeconds(5))
        for (i in 0 until 5000) { if (vm.state.value.mode != null) break; if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() }
        assertEquals(StorageMode.LOCAL, vm.state.value.mode)
        assertFalse(vm.state.value.subscriptionLoaded)
        compose.waitForText("Add Customer", substring = true, timeoutMs = 20_000)
    }
}
