package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.t

/** Payment ke tareeke — Cash / UPI / Card / Bank. */
object PaymentMode {
    val all = listOf("Cash", "UPI", "Card", "Bank")

    /**
     * Matching is case-sensitive, so "cash" or "UPI" shows its raw string unchanged.
     */
    fun label(mode: String): String = when (mode) {
        "Cash" -> t(en = "Cash", hi = "नकद", hinglish = "Cash")
        "Bank" -> t(en = "Bank", hi = "बैंक", hinglish = "Bank")
        else -> mode // UPI / Card jaise ke taise
    }
}
