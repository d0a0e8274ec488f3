package com.torvotor.ujkhataapp.core.security

import android.content.Context
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.torvotor.ujkhataapp.core.utils.t

/**
 * App-level biometric / device-lock gate.
 *
 * Locks the whole app on open and after [GRACE_MS] in the background.
 * Auth rides on the phone's own fingerprint / face / PIN lock via
 * [BiometricPrompt], so we never handle a secret ourselves. The preference is
 * remembered across restarts; [locked] is not persisted, so every cold start
 * with the lock enabled starts locked.
 */
object AppLock {
    /** How long the app may rest in the background before it locks on return. */
    const val GRACE_MS = 60_000L

    /**
     * init and setEnabled must use the same file and key. Renaming either one loses the saved
     * choice, and the lock then reads as off.
     */
    private const val PREFS = "ujkhata_app_lock"
    private const val KEY = "enabled"

    // Device-lock fallback accepted, so it never dead-ends on biometric-less phones.
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Compose state, so observing UI recomposes. It is written only in init and after a successful
     * prompt.
     */
    var enabled by mutableStateOf(false)
        private set

    /** True while the ledger must be hidden behind the lock screen. */
    var locked by mutableStateOf(false)
        private set

    /**
     * elapsedRealtime stamp of the last hide. It ignores wall-clock changes. 0 means there was no
     * hide since the last show.
     */
    private var leftAt = 0L
    /**
     * Application context, so this object never holds an activity. While it is null, setEnabled
     * changes state but saves nothing.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        enabled = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, false)
        // Start locked when enabled so the ledger never flashes before we prompt.
        locked = enabled
    }

    /** True when this device can actually do biometric or device-credential auth. */
    fun isAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun onAppHidden() {
        leftAt = SystemClock.elapsedRealtime()
    }

    fun onAppShown() {
        // Example: hidden at 100_000 and shown at 161_000 gives a gap of 61_000, which is over
        // 60_000, so it locks. A gap of exactly 60_000 does not lock.
        if (enabled && leftAt > 0 &&
            (SystemClock.elapsedRealtime() - leftAt) > GRACE_MS
        ) {
            locked = true
        }
        // Reset so a later show with no hide before it never locks from a stale stamp.
        leftAt = 0L
    }

    /** Prompt to clear the lock screen. */
    fun unlock(activity: FragmentActivity, onError: (String) -> Unit = {}) {
        prompt(
            activity,
            title = t("Unlock Swarn Bahi", "स्वर्ण बही खोलें", "Swarn Bahi kholein"),
            onSuccess = { locked = false },
            onError = onError,
        )
    }

    /** Verify identity before switching the lock on or off. */
    fun setEnabled(activity: FragmentActivity, on: Boolean, onError: (String) -> Unit) {
        // Only switching on is checked here; switching off still goes through the prompt.
        if (on && !isAvailable(activity)) {
            onError(
                t(
                    "Set a fingerprint or screen lock in your phone's settings first.",
                    "पहले फ़ोन की सेटिंग में फ़िंगरप्रिंट या स्क्रीन लॉक लगाएँ।",
                    "Pehle phone ki settings mein fingerprint ya screen lock lagayein.",
                ),
            )
            return
        }
        val title = if (on)
            t("Turn on app lock", "ऐप लॉक चालू करें", "App lock chalu karein")
        else
            t("Turn off app lock", "ऐप लॉक बंद करें", "App lock band karein")
        // State and the stored flag change only on success, so a cancelled or failed prompt leaves
        // everything as it was.
        prompt(
            activity,
            title = title,
            onSuccess = {
                enabled = on
                locked = false
                appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    ?.edit()?.putBoolean(KEY, on)?.apply()
            },
            onError = onError,
        )
    }

    private fun prompt(
        activity: FragmentActivity,
        title: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            // A single unrecognised finger goes to onAuthenticationFailed, which is not
            // overridden, so the prompt stays open. This callback ends the prompt.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Cancel / dismiss is a silent no-op; surface real failures.
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON -> Unit
                    else -> onError(errString.toString())
                }
            }
        }
        // No negative button is set; BiometricPrompt rejects one when DEVICE_CREDENTIAL is
        // allowed.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(
                t(
                    "Use your fingerprint or phone PIN",
                    "फ़िंगरप्रिंट या फ़ोन का PIN लगाएँ",
                    "Fingerprint ya phone ka PIN lagayein",
                ),
            )
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        // The callback runs on the main executor, so the Compose state writes happen on the main
        // thread.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            .authenticate(info)
    }
}
