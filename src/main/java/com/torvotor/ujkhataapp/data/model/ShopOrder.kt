/*
 * Holds a customer order or repair job and derives its label, paid advances, remaining balance,
 * open state and lateness from the stored fields.
 */
package com.torvotor.ujkhataapp.data.model

/** Customer order or repair job. */
data class ShopOrder(
    var id: String = "",
    var number: Int = 0,
    var kind: String = "ORDER",          // "ORDER" | "REPAIR"
    var customerName: String = "",
    var customerPhone: String = "",
    var description: String = "",
    var itemType: String = "",
    var purity: String = "22K",
    var weight: Double = 0.0,
    var estimate: Double = 0.0,
    var advances: List<InvoicePayment> = emptyList(),
    var dueDate: Long = 0L,
    var status: String = "PENDING",       // PENDING | READY | DELIVERED | CANCELLED
    var karigarId: String = "",
    var photoId: String = "",
    var notes: String = "",
    var deliveredAt: Long = 0L,
    var time: Long = 0L,
    var updatedAt: Long = 0L,
) {
    /**
     * Kinds other than REPAIR get the ORD- prefix, e.g. REPAIR 7 gives REP-7.
     */
    val displayNumber: String get() = (if (kind == "REPAIR") "REP-" else "ORD-") + number
    val advanceTotal: Double get() = advances.sumOf { it.amount }
    /**
     * Never negative: estimate 1000 with advances 1200 gives 0, not -200.
     */
    val balance: Double get() = (estimate - advanceTotal).coerceAtLeast(0.0)
    val isOpen: Boolean get() = status != "DELIVERED" && status != "CANCELLED"
    /**
     * An unset dueDate of 0 is never late, and READY jobs are not late either.
     */
    fun isLate(now: Long = System.currentTimeMillis()): Boolean =
        isOpen && status != "READY" && dueDate in 1 until now
}
