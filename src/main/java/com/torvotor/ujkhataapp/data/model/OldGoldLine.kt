package com.torvotor.ujkhataapp.data.model

/** Customer ka purana sona (wapis liya jaane wala). */
data class OldGoldLine(
    var description: String = "",
    var purity: String = "",
    var weight: Double = 0.0,
    var rate: Double = 0.0,
    var deductionPercent: Double = 0.0,
)
