/*
 * Holds one labelled pair of collected and interest amounts, read-only after construction.
 */
package com.torvotor.ujkhataapp.data.model

data class MonthlyData(val label: String, val collected: Double, val interest: Double)
