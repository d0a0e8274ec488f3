/*
 * Holds one stock piece's weights, charges and sale state as mutable fields with defaults, from
 * which netWeight and isSold are computed on each read.
 */
package com.torvotor.ujkhataapp.data.model

data class StockItem(
    var id: String = "",
    var tagNo: String = "",
    var name: String = "",
    var category: String = "",
    var purity: String = "",
    var grossWeight: Double = 0.0,
    var stoneWeight: Double = 0.0,
    var stoneCharges: Double = 0.0,
    var makingType: String = "PER_GRAM",
    var makingValue: Double = 0.0,
    var wastagePercent: Double = 0.0,
    var huid: String = "",
    var pieces: Int = 1,
    var costPrice: Double = 0.0,
    var supplier: String = "",
    var photoId: String = "",
    var status: String = StockStatus.IN_STOCK,
    var soldInvoiceId: String = "",
    var notes: String = "",
    var time: Long = 0L,
    var updatedAt: Long = 0L
) {
    /**
     * Stone weight is taken off gross weight, floored at zero: gross 5.0 with stone 6.0 gives 0.0,
     * not -1.0.
     */
    val netWeight: Double
        get() = (grossWeight - stoneWeight).coerceAtLeast(0.0)

    val isSold: Boolean
        get() = status == StockStatus.SOLD
}
