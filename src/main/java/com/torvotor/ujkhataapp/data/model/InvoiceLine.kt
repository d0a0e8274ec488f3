/*
 * Holds one invoice item's weights, rate, wastage, making charge, stone charges and cost as
 * mutable fields.
 */
package com.torvotor.ujkhataapp.data.model

/**
 * All defaults allow no-argument construction; pieces starts at 1.
 */
data class InvoiceLine(
    var stockId: String = "",
    var tagNo: String = "",
    var description: String = "",
    var category: String = "",
    var purity: String = "",
    var grossWeight: Double = 0.0,
    var netWeight: Double = 0.0,
    var rate: Double = 0.0,
    var wastagePercent: Double = 0.0,
    var makingType: String = "PER_GRAM",
    var makingValue: Double = 0.0,
    var stoneCharges: Double = 0.0,
    var huid: String = "",
    var pieces: Int = 1,
    var costPrice: Double = 0.0
)
