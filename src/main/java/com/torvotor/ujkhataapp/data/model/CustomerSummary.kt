/*
 * Bundles one customer's paid and unpaid amounts with entry and overdue counts, deriving totals
 * and a risk level.
 */
package com.torvotor.ujkhataapp.data.model

// ── Customer summary ──────────────────────────────────────────────────────────

data class CustomerSummary(
    val customerId: String,
    val unpaidPrincipal: Double,
    val unpaidInterest: Double,
    val paidPrincipal: Double,
    val paidInterest: Double,
    val totalEntries: Int,
    val overdueMonths: Int
) {
    val totalUnpaid: Double get() = unpaidPrincipal + unpaidInterest
    val totalPaid: Double get() = paidPrincipal + paidInterest
    /**
     * Checked from highest down: 12 or more months gives HIGH, 6 to 11 gives MEDIUM, anything
     * lower gives LOW.
     */
    val riskLevel: RiskLevel get() = when {
        overdueMonths >= 12 -> RiskLevel.HIGH      // 1+ years overdue
        overdueMonths >= 6 -> RiskLevel.MEDIUM    // 6+ months overdue
        else -> RiskLevel.LOW
    }
}
