/*
 * Portfolio-wide customer counts and money totals; the sums below are recomputed on every read.
 */
package com.torvotor.ujkhataapp.data.model

/** Poore portfolio ka saar — customers aur baaki/mila principal va byaaj. */
data class PortfolioSummary(
    val totalCustomers: Int,
    val activeCustomers: Int,
    val unpaidPrincipal: Double,
    val unpaidInterest: Double,
    val paidPrincipal: Double,
    val paidInterest: Double,
    val collectionRate: Double,
) {
    val totalUnpaid: Double get() = unpaidPrincipal + unpaidInterest
    val totalPaid: Double get() = paidPrincipal + paidInterest
    /**
     * Example: unpaid 700+300 and paid 1500+500 give a book of 3000.
     */
    val totalBook: Double get() = totalUnpaid + totalPaid
}
