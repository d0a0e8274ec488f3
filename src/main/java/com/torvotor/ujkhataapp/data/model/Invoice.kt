package com.torvotor.ujkhataapp.data.model

/**
 * A bill or estimate issued to a customer; [kind] tells which.
 */
data class Invoice(
    var id: String = "",
    var number: Int = 0,
    var kind: String = InvoiceKind.SALE,
    var customerName: String = "",
    var customerPhone: String = "",
    var customerAddress: String = "",
    // GSTIN, or "" for an unregistered buyer.
    var customerGstin: String = "",
    var lines: List<InvoiceLine> = emptyList(),
    var oldGold: List<OldGoldLine> = emptyList(),
    var payments: List<InvoicePayment> = emptyList(),
    var discount: Double = 0.0,
    // Flat GST rate in percent.
    var gstPercent: Double = 3.0,
    var notes: String = "",
    var time: Long = 0L,
    var updatedAt: Long = 0L,
) {
    /**
     * Only an exact ESTIMATE counts; any other kind, including blank or unknown, is treated as a
     * sale and numbered INV-, e.g. 42 gives "INV-42".
     */
    val isEstimate: Boolean get() = kind == InvoiceKind.ESTIMATE

    /** SALE → INV-<number>, ESTIMATE → EST-<number>. */
    val displayNumber: String
        get() = (if (isEstimate) "EST-" else "INV-") + number
}
