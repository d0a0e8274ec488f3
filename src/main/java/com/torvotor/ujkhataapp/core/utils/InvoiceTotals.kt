/*
 * Bundles one invoice's computed amounts, from items total to amount due.
 */
package com.torvotor.ujkhataapp.core.utils

data class InvoiceTotals(
    val itemsTotal: Double,
    val discount: Double,
    val taxable: Double,
    val gst: Double,
    val oldGold: Double,
    val roundOff: Double,
    val grandTotal: Double,
    val paid: Double,
    val due: Double
) {
    /**
     * Due up to 0.5, including negative due, counts as paid; e.g. 0.4 due is paid.
     */
    val isPaid: Boolean get() = due <= 0.5
}
