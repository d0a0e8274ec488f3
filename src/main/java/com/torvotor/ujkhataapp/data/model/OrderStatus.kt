/*
 * Defines the order status strings, lists them in a fixed order, and maps a stored status to its
 * display label.
 */
package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.t

/** Order ka karobaari status. */
object OrderStatus {
    const val PENDING = "PENDING"
    const val AT_KARIGAR = "AT_KARIGAR"
    const val READY = "READY"
    const val DELIVERED = "DELIVERED"
    const val CANCELLED = "CANCELLED"

    val all = listOf(PENDING, AT_KARIGAR, READY, DELIVERED, CANCELLED)

    /**
     * Unmatched strings, including PENDING itself and empty or unknown values, fall to the else
     * branch and show the pending label.
     */
    fun label(status: String) = when (status) {
        AT_KARIGAR -> t(en = "At karigar", hi = "कारीगर के पास", hinglish = "Karigar ke paas")
        READY -> t(en = "Ready", hi = "तैयार", hinglish = "Taiyaar")
        DELIVERED -> t(en = "Delivered", hi = "दे दिया", hinglish = "De diya")
        CANCELLED -> t(en = "Cancelled", hi = "रद्द", hinglish = "Radd")
        else -> t(en = "Pending", hi = "बाकी", hinglish = "Pending")
    }
}
