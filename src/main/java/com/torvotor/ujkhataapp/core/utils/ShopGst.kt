package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The shop's GST status:
 *  - Yes → GST registered, the jewellery rate (3% GST) is the default on bills.
 *  - No  → not GST-registered, 0% GST by default.
 * Stored on-device in SharedPreferences.
 */
object ShopGst {
    /** The flat GST rate for a GST-registered shop supplying jewellery. */
    const val JEWELLERY_RATE = 3.0

    private const val PREFS = "ujkhata_shop_gst"
    private const val KEY = "registered"

    private var appContext: Context? = null

    /** Observable registration status; null until [init] has run or while no choice is stored. */
    var registered by mutableStateOf<Boolean?>(null)
        private set

    fun init(context: Context) {
        // The application context is kept so this singleton never holds on to an Activity.
        appContext = context.applicationContext
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // contains() separates "never chosen" (null) from a stored false. The default true is only
        // read when the key exists.
        registered = if (p.contains(KEY)) p.getBoolean(KEY, true) else null
    }

    /** The GST % applied on new bills: 0% if the shop is not registered, otherwise 3%. */
    val defaultPercent: Double get() = if (registered == false) 0.0 else JEWELLERY_RATE

    /**
     * Before init, only the in-memory state changes and nothing is stored.
     */
    fun set(withGst: Boolean) {
        registered = withGst
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(KEY, withGst)?.apply()
    }
}
