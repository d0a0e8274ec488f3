package com.torvotor.ujkhataapp.core.utils

/**
 * A snapshot of how much a specific loan has cost and how much has been repaid,
 * as of a moment in time.
 */
data class LoanBalance(
    val principalOutstanding: Double,
    val interestOutstanding: Double,
    val principalPaid: Double,
    val interestPaid: Double,
    val totalInterest: Double
) {
    /**
     * Derived on each read, never stored; for example 8,000 principal plus 600 interest
     * outstanding gives 8,600.
     */
    val totalOutstanding: Double get() = principalOutstanding + interestOutstanding
    val totalPaid: Double get() = principalPaid + interestPaid

    companion object {
        val ZERO = LoanBalance(0.0, 0.0, 0.0, 0.0, 0.0)
    }
}
