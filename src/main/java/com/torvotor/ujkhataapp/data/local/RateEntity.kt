package com.torvotor.ujkhataapp.data.local

/**
 * Per-gram rate for one purity string, stamped with updatedAt.
 */
data class RateEntity(
    val purity: String,
    val ratePerGram: Double,
    val updatedAt: Long
)
