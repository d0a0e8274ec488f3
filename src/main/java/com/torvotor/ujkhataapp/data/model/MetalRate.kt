package com.torvotor.ujkhataapp.data.model

// Per-gram rate for one metal purity.
data class MetalRate(
    var purity: String = "",
    var ratePerGram: Double = 0.0,
    var updatedAt: Long = 0L
)
