/*
 * Keeps the shop's identity fields for bills in a private SharedPreferences file: load rebuilds an
 * instance from stored strings and save writes each field back, so both must use the same key
 * names.
 */
package com.torvotor.ujkhataapp.core.utils

import android.content.Context

/** Shop identity for bills, stored on-device (SharedPreferences). */
data class ShopDetails(
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val gstin: String = "",   // GST Registration Number (GSTIN)
    val bisReg: String = "",  // BIS Registration No.
) {
    companion object {
        private const val PREFS = "receipt_shop"
        fun load(context: Context): ShopDetails {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Absent keys or null values become empty strings, matching the constructor defaults.
            return ShopDetails(
                name = p.getString("name", "") ?: "",
                phone = p.getString("phone", "") ?: "",
                address = p.getString("address", "") ?: "",
                gstin = p.getString("gstin", "") ?: "",
                bisReg = p.getString("bisReg", "") ?: "",
            )
        }
    }

    fun save(context: Context) {
        // apply saves in the background, but a later load still sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("name", name).putString("phone", phone)
            .putString("address", address).putString("gstin", gstin)
            .putString("bisReg", bisReg).apply()
    }
}
