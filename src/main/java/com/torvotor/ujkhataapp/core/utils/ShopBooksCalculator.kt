/*
 * Derives shop-book figures from stored records: karigar metal and labour balances, per-customer
 * dues with oldest-first payment allocation, monthly purchase summaries and stock audit results.
 * fine and labour feed balance. customerKey groups invoices in customerDues, whose DueBill lists
 * are what allocate consumes. Every function works only on the values passed in. Metal is rounded
 * to three decimals and money to two.
 */
package com.torvotor.ujkhataapp.core.utils

import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.KarigarTxn
import com.torvotor.ujkhataapp.data.model.Purchase
import com.torvotor.ujkhataapp.data.model.StockAudit
import com.torvotor.ujkhataapp.data.model.StockItem

object ShopBooksCalculator {

    /**
     * An exact "Silver" (any case) gives 100. Other purities that ShopCalculator.isSilver accepts
     * give 0. Remaining purities use their purityFactor times 100, falling back to 91.6 when the
     * label is missing from the map.
     */
    fun touchFor(purity: String): Double = when {
        purity.equals("Silver", true) -> 100.0
        ShopCalculator.isSilver(purity) -> 0.0
        else -> (ShopCalculator.purityFactor[purity] ?: 0.916) * 100.0
    }

    /*
     * Fine metal (g) per transaction:
     *   ISSUE   fine = weight × touch%
     *   RECEIVE fine = weight × (touch + wastage)%
     *   others: no metal
     */
    fun fine(x: KarigarTxn): Double = when (x.type) {
        "ISSUE" -> roundThreeDecimals(x.weight * x.touchPercent / 100.0)
        "RECEIVE" -> roundThreeDecimals(x.weight * (x.touchPercent + x.wastagePercent) / 100.0)
        else -> 0.0
    }

    /**
     * Only LABOUR and RECEIVE rows accrue labour, so a PAYMENT amount is never counted as accrued.
     */
    fun labour(x: KarigarTxn): Double =
        if (x.type == "LABOUR" || x.type == "RECEIVE") x.amount else 0.0

    fun balance(txns: List<KarigarTxn>): KarigarBalance {
        // For example, two gold ISSUE rows of 10 g at 91.6 touch sum to 18.32 g issued.
        fun metal(sil: Boolean, t: String) =
            txns.filter { it.isSilver == sil && it.type == t }.sumOf(::fine)
        val issued = metal(false, "ISSUE"); val received = metal(false, "RECEIVE")
        val silIssued = metal(true, "ISSUE"); val silReceived = metal(true, "RECEIVE")
        // Accrued counts RECEIVE amounts alongside LABOUR, while paid counts only PAYMENT rows.
        val accrued = txns.sumOf(::labour)
        val paid = txns.filter { it.type == "PAYMENT" }.sumOf { it.amount }
        // Metal due is issued minus received fine, positive when more was issued. Silver appears
        // only as its net difference. Money due is accrued minus paid.
        return KarigarBalance(
            roundThreeDecimals(issued), roundThreeDecimals(received),
            roundThreeDecimals(issued - received),
            roundThreeDecimals(silIssued - silReceived),
            roundTwoDecimals(accrued), roundTwoDecimals(paid),
            roundTwoDecimals(accrued - paid)
        )
    }

    fun customerKey(name: String, phone: String): String {
        val d = phone.filter { it.isDigit() }
        // A phone with at least six digits keys by its last ten, so numbers with and without a
        // country prefix match. Shorter or blank phones fall back to the trimmed, lowercased name.
        return if (d.takeLast(10).length >= 6) "p:${d.takeLast(10)}"
        else "n:${name.trim().lowercase()}"
    }

    /**
     * Estimates are skipped, and a due of 0.5 or less counts as settled.
     */
    fun customerDues(invoices: List<Invoice>): List<CustomerDue> =
        invoices.filter { !it.isEstimate }
            .map { it to ShopCalculator.totals(it).due }
            .filter { it.second > 0.5 }
            .groupBy { customerKey(it.first.customerName, it.first.customerPhone) }
            .map { (key, rows) ->
                val bills = rows.sortedBy { it.first.time }
                    .map { DueBill(it.first, roundTwoDecimals(it.second)) }
                // Bills are oldest first, so the name and the last non-blank phone come from newer
                // bills, while lastTime is the oldest bill's time. Customers are then ordered by
                // largest total.
                CustomerDue(
                    key = key,
                    name = bills.last().invoice.customerName,
                    phone = bills.map { it.invoice.customerPhone }
                        .lastOrNull { it.isNotBlank() } ?: "",
                    bills = bills,
                    total = roundTwoDecimals(bills.sumOf { it.due }),
                    lastTime = bills.first().invoice.time
                )
            }
            .sortedByDescending { it.total }

    /** oldest-first; returns per-invoice applications (only > 0 rows) */
    fun allocate(amount: Double, bills: List<DueBill>): List<Pair<Invoice, Double>> {
        // For example, 1500 against dues of 1000 then 800 yields 1000 and 500. Any excess beyond
        // all dues is not returned.
        var remaining = roundTwoDecimals(amount)
        val out = ArrayList<Pair<Invoice, Double>>()
        for (b in bills.sortedBy { it.invoice.time }) {
            // A zero or negative amount returns an empty list.
            if (remaining <= 0) break
            val pay = roundTwoDecimals(minOf(remaining, b.due))
            remaining = roundTwoDecimals(remaining - pay)
            // A zero-due bill gives pay 0 and adds no row.
            if (pay > 0) out += b.invoice to pay
        }
        return out
    }

    /** purchase value rounded to a whole number */
    fun purchaseValue(netWeight: Double, touchPercent: Double, rate: Double): Double =
        kotlin.math.round(netWeight * touchPercent / 100.0 * rate)

    /** current-month count + buckets, plus overall unpaid money */
    fun purchaseSummary(
        purchases: List<Purchase>,
        now: Long = System.currentTimeMillis()
    ): PurchaseSummary {
        // Moves now to day 1 at 00:00:00.000 in the default time zone. Every purchase at or after
        // that instant counts as this month.
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = now; set(java.util.Calendar.DAY_OF_MONTH, 1)
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        val from = cal.timeInMillis
        val month = purchases.filter { it.time >= from }
        // Month figures split fine by isSilver, but totalDue sums every purchase regardless of
        // date.
        return PurchaseSummary(
            monthCount = month.size,
            monthGoldFine = roundThreeDecimals(
                 month.filter { !it.isSilver }.sumOf { it.fineWeight }),
            monthSilverFine = roundThreeDecimals(
                 month.filter { it.isSilver }.sumOf { it.fineWeight }),
            monthAmount = roundTwoDecimals(month.sumOf { it.amount }),
            totalDue = roundTwoDecimals(purchases.sumOf { it.due })
        )
    }

    /**
     * Only unsold items are audited. Ids in foundIds are found, the rest are missing sorted by
     * tagNo, and unknownCodes passes through unchanged.
     */
    fun auditResult(audit: StockAudit, stock: List<StockItem>): AuditResult {
        val unsold = stock.filter { !it.isSold }
        val (found, missing) = unsold.partition { it.id in audit.foundIds }
        return AuditResult(found, missing.sortedBy { it.tagNo }, audit.unknownCodes)
    }

    /**
     * Math.rint rounds halves to even, so 0.125 becomes 12.5 and then 0.12.
     */
    private fun roundTwoDecimals(v: Double): Double = Math.rint(v * 100) / 100

    /**
     * Same half-even rule at three decimals.
     */
    private fun roundThreeDecimals(v: Double): Double = Math.rint(v * 1000) / 1000
}
