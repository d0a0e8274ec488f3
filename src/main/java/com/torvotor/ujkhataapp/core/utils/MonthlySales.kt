/*
 * One month's sales amount and bill count, keyed by its start.
 */
package com.torvotor.ujkhataapp.core.utils

data class MonthlySales(
    val monthStart: Long,
    val amount: Double,
    val bills: Int
)
