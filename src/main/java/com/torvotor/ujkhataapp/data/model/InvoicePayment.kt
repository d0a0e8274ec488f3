/*
 * One payment's amount, mode (default Cash), note and time, all defaulted.
 */
package com.torvotor.ujkhataapp.data.model

data class InvoicePayment(
    var id: String = "",
    var amount: Double = 0.0,
    var mode: String = "Cash",
    var note: String = "",
    var time: Long = 0
)
