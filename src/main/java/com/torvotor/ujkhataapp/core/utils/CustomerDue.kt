package com.torvotor.ujkhataapp.core.utils

/**
 * One udhaar customer: the bills with money still due, oldest first, and their total.
 * [lastTime] is the time of the oldest of those bills.
 */
data class CustomerDue(
    val key: String,
    val name: String,
    val phone: String,
    val bills: List<DueBill>,
    val total: Double,
    val lastTime: Long,
)
