package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Client-side one-time allowance for free users: ONE jewellery (girvi) entry, ONE bill and
 * ONE estimate. Persisted per uid in SharedPreferences; keys are written once and never
 * cleared. Plan users are unrestricted. Compose-observable via [version].
 */
object FreeUsage {
    private const val PREFS = "ujkhata_free_usage"

    enum class Kind { GIRVI, BILL, ESTIMATE }

    private var appContext: Context? = null
    private var uid: String? = null

    /** True when the user is on a plan — feature limits do not apply. */
    var hasPlan by mutableStateOf(false)
        private set

    /** Bumped on every bind/markUsed so Compose callers recompose after a mutation. */
    private var version by mutableStateOf(0)

    fun init(context: Context) {
        // Keeps the application context so this singleton retains no Activity.
        appContext = context.applicationContext
    }

    fun bind(uid: String?, hasPlan: Boolean) {
        // Only a real change bumps version, so repeated binds with the same values cause no
        // recomposition.
        if (uid != FreeUsage.uid || hasPlan != FreeUsage.hasPlan) {
            FreeUsage.uid = uid
            FreeUsage.hasPlan = hasPlan
            version++
        }
    }

    /**
     * Keys are per uid; with no uid bound, all usage is recorded under the shared "none" suffix.
     */
    private fun key(kind: Kind) = "used_${kind.name}_${uid ?: "none"}"

    /**
     * Null until init is called; until then used() reports false and markUsed persists nothing.
     */
    private fun prefs() = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun used(kind: Kind): Boolean {
        if (version < 0) return false // reading version lets Compose track this call
        return prefs()?.getBoolean(key(kind), false) ?: false
    }

    /** Plan users always can; free users only while their one allowance remains. */
    fun canAdd(kind: Kind): Boolean = hasPlan || !used(kind)

    /** Message shown when a free user hits the one-entry limit. */
    fun limitMessage(kind: Kind): String = when (kind) {
        Kind.GIRVI -> t(
            "Free trial includes 1 jewellery entry. Choose a plan to add more.",
            "फ़्री ट्रायल में 1 गहने की एंट्री है। और जोड़ने के लिए प्लान चुनें।",
            "Free trial mein 1 gehne ki entry hai. Aur jodne ke liye plan chunein."
        )
        Kind.BILL -> t(
            "Free trial includes 1 sale bill. Choose a plan to make more.",
            "फ़्री ट्रायल में 1 बिक्री बिल है। और बनाने के लिए प्लान चुनें।",
            "Free trial mein 1 bikri bill hai. Aur banane ke liye plan chunein."
        )
        Kind.ESTIMATE -> t(
            "Free trial includes 1 estimate. Choose a plan to make more.",
            "फ़्री ट्रायल में 1 अनुमान है। और बनाने के लिए प्लान चुनें।",
            "Free trial mein 1 estimate hai. Aur banane ke liye plan chunein."
        )
    }

    /** No-op for plan users or if already used. */
    fun markUsed(kind: Kind) {
        if (hasPlan || used(kind)) return
        // apply() updates the in-memory prefs at once, so used() sees the flag before the disk
        // write finishes.
        prefs()?.edit()?.putBoolean(key(kind), true)?.apply()
        version++
    }
}
