/*
 * Carries the current month's purchase count, gold and silver fine, amount, and overall unpaid
 * total.
 */
package com.torvotor.ujkhataapp.core.utils

data class PurchaseSummary(
    val monthCount: Int,
    val monthGoldFine: Double,
    val monthSilverFine: Double,
    val monthAmount: Double,
    val totalDue: Double
)
