package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.t

/**
 * Types are stored as plain strings, so every check depends on exact, case-sensitive equality.
 */
object KarigarTxnType {
    const val ISSUE = "ISSUE"      // hamne kaarigar ko maal diya
    const val RECEIVE = "RECEIVE"  // kaarigar ne taiyar maal waapas diya
    const val LABOUR = "LABOUR"    // making / jajuri charge jo jama hua
    const val PAYMENT = "PAYMENT"  // hamne kaarigar ko paise diye

    /**
     * A new type added here also needs its own label branch, or it shows as a payment.
     */
    val all = listOf(ISSUE, RECEIVE, LABOUR, PAYMENT)

    // Any unknown type is labelled as a payment
    fun label(type: String) = when (type) {
        ISSUE -> t("Gold given", "सोना दिया", "Sona diya")
        RECEIVE -> t("Pieces received", "माल वापस आया", "Maal wapas aaya")
        LABOUR -> t("Labour charge", "मज़दूरी / घड़ाई", "Mazdoori / ghadai")
        else -> t("Paid to karigar", "कारीगर को दिए", "Karigar ko diye")
    }
}
