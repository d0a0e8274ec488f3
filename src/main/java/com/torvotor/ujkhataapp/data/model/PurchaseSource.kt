package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.t

/**
 * Kisse maal kharida — customer se ya dealer se. String constants.
 */
object PurchaseSource {
    const val CUSTOMER = "CUSTOMER"
    const val DEALER = "DEALER"

    /**
     * Any value other than DEALER, including empty or unknown, is labelled Customer.
     */
    fun label(source: String): String = when (source) {
        DEALER -> t("Dealer", "व्यापारी", "Vyapari")
        else -> t("Customer", "ग्राहक", "Grahak")
    }
}
