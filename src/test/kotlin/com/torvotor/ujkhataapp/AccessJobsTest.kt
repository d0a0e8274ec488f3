/*
 * Drives MainActivity under Robolectric through Google sign-in, sign-out, the biometric app lock
 * and the version banner. It checks both the screen texts and the process-wide objects behind
 * them: FirebaseAuth, AppLock, ForceUpdate and shared preferences. AccessStart wraps AppStart, so
 * each test's account, biometrics and stored lock choice are set before the compose rule launches
 * the activity. The helpers wait for a screen before they act, because listeners and the prompt
 * settle off the test thread. AppLock and ForceUpdate outlive one test, so the lock test switches
 * the lock back off and the update test restores ForceUpdate in a finally block.
 */
package com.torvotor.ujkhataapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.torvotor.ujkhataapp.core.security.AppLock
import com.torvotor.ujkhataapp.core.security.ForceUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J1-J5: sign in, sign out, app lock, app update. */
@RunWith(RobolectricTestRunner::class)
class AccessJobsTest {
    /**
     * Order 0 puts this setup ahead of the compose rule at order 1, so accounts and preferences
     * are in place before MainActivity is created.
     */
    @get:Rule(order = 0) val app = AccessStart()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Signed out for the sign-in tests; the lock switched on (as a stored choice) before a cold start for [lockCoversAppAtColdStart]. */
    class AccessStart : TestRule {
        // The extra statement is passed into AppStart's apply, so AppStart's reset and sign-in run
        // first and the biometric and lock setup runs just before the test body.
        override fun apply(base: Statement, d: org.junit.runner.Description): Statement {
            // Tests whose method names start with "signIn" begin signed out so the login screen
            // shows; every other test starts signed in with the default tester account.
            val inner = AppStart(email = if (d.methodName.startsWith("signIn")) null else "tester@example.com")
            return inner.apply(object : Statement() {
                override fun evaluate() {
                    val ctx = ApplicationProvider.getApplicationContext<Context>()
                    // Every test gets a shadowed BiometricManager that reports authentication as
                    // possible.
                    Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
                    // Only the cold-start test stores the lock as on. commit() writes
                    // synchronously, so the value is saved before AppLock.init reads the
                    // preferences.
                    if (d.methodName == "lockCoversAppAtColdStart") {
                        ctx.getSharedPreferences("ujkhata_app_lock", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
                        AppLock.init(ctx)
                    }
                    base.evaluate()
                }
            }, d)
        }
    }

    /**
     * The home text is awaited first so the menu trigger exists. "T" is the account avatar's
     * letter, and it is matched in the unmerged tree so text inside a merged node is still found.
     */
    private fun openMenu() {
        compose.waitForText("Add Customer", substring = true)
        compose.onNodeWithText("T", useUnmergedTree = true).performClick()
    }

    /** Answers the system BiometricPrompt that the app opened with a good fingerprint (Robolectric's prompt). */
    private fun passBiometric() {
        // Polls for up to 10 s because the prompt opens asynchronously. The success call runs on
        // the UI thread, and waitForIdle lets its callback take effect before the caller asserts.
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        compose.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        compose.waitForIdle()
    }

    /**
     * Returns the started intent so the caller can feed a result back to that same request with
     * receiveResult.
     */
    private fun signInIntent(): Intent {
        compose.waitForText("Continue with Google")
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(SignInHubActivity::class.java.name, started.intent.component?.className)
        return started.intent
    }

    /**
     * The result carries an empty Intent; the test expects home to show and FirebaseAuth to hold
     * the fixed local account.
     */
    @Test fun signInWithGoogleOpensCustomers() {
        val intent = signInIntent()
        shadowOf(compose.activity).receiveResult(intent, Activity.RESULT_OK, Intent())
        compose.waitForText("Add Customer", substring = true)
        assertEquals("local.user@localhost", FirebaseAuth.getInstance().currentUser?.email)
    }

    /**
     * A cancelled result with null data must show the cancel message, keep the Google button and
     * leave no current user.
     */
    @Test fun signInCancelledStaysOnLogin() {
        val intent = signInIntent()
        shadowOf(compose.activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        compose.waitForText("Sign-in cancelled.")
        assertTrue(compose.textShown("Continue with Google"))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test fun signOutFromMenuReturnsToLogin() {
        // An auth view model whose screen is gone (its store cleared) no longer follows the sign-out.
        val cleared = androidx.lifecycle.ViewModelStore().let { store ->
            androidx.lifecycle.ViewModelProvider(store, androidx.lifecycle.ViewModelProvider.NewInstanceFactory())[
                com.torvotor.ujkhataapp.presentation.auth.AuthViewModel::class.java].also { store.clear() }
        }
        openMenu()
        compose.onNodeWithText("Sign Out").performClick()
        // The first "Sign Out" tap was the menu item; this wait is for the confirm dialog, whose
        // button has the same text.
        compose.waitForText("Sign Out?")
        compose.onNodeWithText("Sign Out").performClick()
        compose.waitForText("Continue with Google")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(compose.textShown("Add Customer", substring = true))
        assertEquals("tester@example.com", cleared.state.value.user?.email)
    }

    /**
     * The menu switch is confirmed through passBiometric before AppLock.enabled and the stored key
     * are checked. getBoolean defaults to false there, so a missing key would fail.
     */
    @Test fun appLockOnLocksAfterBackgroundAndOff() {
        openMenu()
        compose.onNodeWithText("App lock", substring = true).performClick()
        passBiometric()
        assertTrue(AppLock.enabled)
        val prefs = compose.activity.getSharedPreferences("ujkhata_app_lock", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("enabled", false))

        // Exactly 60 s away does not lock; more than 60 s does.
        val scenario = compose.activityRule.scenario
        // Moving to CREATED sends the activity through onPause and onStop, and idleMainLooper
        // advances the looper clock while it is stopped. RESUMED then brings it back, which is
        // when the time away is judged.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(AppLock.locked)
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(AppLock.locked)
        // Once locked, the unlock screen must show, and passing the prompt must clear
        // AppLock.locked before the menu is used again.
        compose.waitForText("Unlock", substring = true)
        passBiometric()
        assertFalse(AppLock.locked)

        // Switching the lock off also needs the prompt. Here getBoolean defaults to true, so only
        // a stored false passes.
        openMenu()
        compose.onNodeWithText("App lock", substring = true).performClick()
        passBiometric()
        assertFalse(AppLock.enabled)
        assertFalse(prefs.getBoolean("enabled", true))
    }

    /**
     * The first screen must be the unlock one. Home is awaited only after the prompt passes.
     */
    @Test fun lockCoversAppAtColdStart() {
        compose.waitUntil(10_000) { compose.textShown("Unlock", substring = true) }
        passBiometric()
        compose.waitForText("Add Customer", substring = true)
        assertFalse(AppLock.locked)
    }

    /**
     * The second config.set raises minVersionCode to 4, which is above this build's 3, so the
     * blocking screen replaces the banner; in the first write, latestVersionCode 4 only offers the
     * banner.
     */
    @Test fun updateBannerAndForceUpdate() {
        val config = FirebaseFirestore.getInstance().document("config/app")
        // AppStart emptied the Firestore stand-in after MyApplication had started the version listener.
        ForceUpdate.start()
        try {
            config.set(mapOf("latestVersionCode" to 4L, "minVersionCode" to 3L))
            compose.waitForText("A new version is available.")
            assertFalse(ForceUpdate.required) // minVersionCode equal to this build's does not block
            compose.onNodeWithText("Update").performClick()
            // The Update button must start an activity whose data is exactly
            // ForceUpdate.DOWNLOAD_URL.
            assertEquals(ForceUpdate.DOWNLOAD_URL, shadowOf(compose.activity).nextStartedActivity.dataString)
            compose.onNode(hasContentDescription("Close")).performClick()
            compose.waitUntil(10_000) { !compose.textShown("A new version is available.") }

            config.set(mapOf("latestVersionCode" to 5L, "minVersionCode" to 4L))
            compose.waitForText("Update required")
            compose.onNodeWithText("Download update").performClick()
            val download = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, download.action)
            assertEquals(ForceUpdate.DOWNLOAD_URL, download.dataString)
        } finally {
            // Deleting the document makes the listener report no versions. The wait until required
            // is false keeps the blocking screen out of later tests in the same JVM, and dismissed
            // is cleared for the same reason.
            config.delete()
            ShadowLooper.idleMainLooper() // hands over the stand-in's listener call; ForceUpdate is process-wide
            compose.waitUntil(10_000) { !ForceUpdate.required }
            ForceUpdate.dismissed = false
        }
    }

}
