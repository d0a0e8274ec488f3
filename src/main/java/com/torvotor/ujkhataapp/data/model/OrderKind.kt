/*
 * Defines the order-kind strings and maps a stored kind to its label; anything but REPAIR counts
 * as an order.
 */
package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.t

/** ORDER = naya banava ; REPAIR = marammat. */
object OrderKind {
    const val ORDER = "ORDER"
    const val REPAIR = "REPAIR"
    fun label(kind: String) = if (kind == REPAIR) {
        t(en = "Repair", hi = "मरम्मत", hinglish = "Repair")
    } else {
        t(en = "Order", hi = "ऑर्डर", hinglish = "Order")
    }
}
