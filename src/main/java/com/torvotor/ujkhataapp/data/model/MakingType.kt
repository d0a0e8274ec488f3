package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.t

object MakingType {
    const val PER_GRAM = "PER_GRAM"   // ₹ per gram
    const val PERCENT = "PERCENT"     // % of gold value
    const val FIXED = "FIXED"         // ek fix amount

    /**
     * PER_GRAM has no branch in label; it relies on the fallback, so new types need explicit
     * branches.
     */
    val all = listOf(PER_GRAM, PERCENT, FIXED)

    // Any unknown type is labelled as per gram
    fun label(type: String) = when (type) {
        PERCENT -> t("% of gold", "सोने का %", "Sone ka %")
        FIXED -> t("Fixed ₹", "फ़िक्स ₹", "Fixed ₹")
        else -> t("₹ per gram", "₹ प्रति ग्राम", "₹ per gram")
    }
}
