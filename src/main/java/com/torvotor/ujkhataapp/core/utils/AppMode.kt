package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * Girvi (loan book) or Shop (stock and billing) mode, chosen in the mode switcher.
 * Kept in SharedPreferences, and held as Compose state so the home screen follows it at once.
 */
object AppMode {
    private const val PREFS = "ujkhata_app_mode"
    private const val KEY = "shop"

    private var appContext: Context? = null

    private val shopState = mutableStateOf(false)

    fun isShop(): Boolean = shopState.value

    fun init(context: Context) {
        appContext = context.applicationContext
        shopState.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)
    }

    /** Before [init] the mode changes in memory only. */
    fun set(shop: Boolean) {
        shopState.value = shop
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(KEY, shop)?.apply()
    }
}
