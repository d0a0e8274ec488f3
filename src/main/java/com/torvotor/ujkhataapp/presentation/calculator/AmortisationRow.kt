/*
 * Immutable value holding one month's label, opening balance, interest and closing balance.
 */
package com.torvotor.ujkhataapp.presentation.calculator

data class AmortisationRow(
    val month: Int,
    val label: String,
    val openingBal: Double,
    val interest: Double,
    val closingBal: Double
)
