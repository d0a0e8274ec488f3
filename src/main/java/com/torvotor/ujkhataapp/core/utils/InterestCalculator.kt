package com.torvotor.ujkhataapp.core.utils

import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object InterestCalculator {

    /**
     * Balance of a loan as of [currentTimeMillis].
     *
     * Interest accrues on the balance at the monthly rate; every payment goes to unpaid interest
     * first, then principal.
     *
     * @param compoundingMonths every N months the interest still unpaid is folded into the
     *        balance going forward; 0 disables compounding.
     */
    fun calculateBalance(
        principal: Double,
        startTimeMillis: Long,
        monthlyRatePercent: Double,
        compoundingMonths: Int,
        payments: List<Payment>,
        currentTimeMillis: Long = System.currentTimeMillis(),
        rules: InterestRules = InterestRules.current,
    ): LoanBalance {
        // A non-positive principal returns ZERO even when payments exist.
        if (principal <= 0) return LoanBalance.ZERO

        // Times become calendar dates in the device zone, so the day a payment falls on can shift
        // with the zone.
        val zone = ZoneId.systemDefault()
        val start = Instant.ofEpochMilli(startTimeMillis).atZone(zone).toLocalDate()
        val end = Instant.ofEpochMilli(currentTimeMillis).atZone(zone).toLocalDate()
        val monthlyRate = monthlyRatePercent / 100.0
        // A negative compounding period is treated as 0, which gives simple interest.
        val compoundEvery = compoundingMonths.coerceAtLeast(0)

        var balance = principal     // principal + capitalised interest, net of repaid principal
        var unpaid = 0.0            // interest accrued but not yet paid or capitalised
        var interestGen = 0.0       // all interest generated so far
        var pos = 0.0               // accrual point, in months since [start]
        var nextCompound = compoundEvery.toDouble()

        fun accrue(dt: Double) {
            if (dt <= 0) return
            val interest = balance * monthlyRate * dt
            unpaid += interest
            interestGen += interest
        }

        /**
         * Accrues from [pos] to [target] month-marks. Interest accrued up to a capitalisation
         * boundary stays at the pre-capitalisation balance; the boundary folds it in and interest
         * resumes on the new balance.
         */
        fun advanceTo(target: Double) {
            if (compoundEvery > 0) {
                // Strict <: a boundary equal to target is not capitalised yet, so a payment on
                // that day settles unpaid interest before it would be folded in.
                while (nextCompound < target) {
                    accrue(nextCompound - pos)
                    pos = nextCompound
                    balance += unpaid
                    unpaid = 0.0
                    nextCompound += compoundEvery
                }
            }
            // pos only moves forward; a target at or before it accrues nothing.
            if (target > pos) {
                accrue(target - pos)
                pos = target
            }
        }

        var interestPaid = 0.0
        var principalPaid = 0.0
        // Zero or negative amounts are dropped; the rest apply in time order.
        payments
            .filter { it.amount > 0 }
            .sortedBy { it.time }
            .forEach { payment ->
                val paidOn = Instant.ofEpochMilli(payment.time).atZone(zone).toLocalDate()
                    .coerceAtMost(end)
                advanceTo(monthsSinceStart(start, rules, paidOn))
                // E.g. 10000 at 2% with no compounding, 500 paid after one charged month: 200 goes
                // to interest, 300 to principal, and the balance becomes 9700.
                val toInterest = minOf(payment.amount, unpaid)
                unpaid -= toInterest
                interestPaid += toInterest
                // Principal repaid is capped at the balance; any excess of the payment is not
                // recorded.
                val toPrincipal = minOf(payment.amount - toInterest, balance)
                balance -= toPrincipal
                principalPaid += toPrincipal
            }
        advanceTo(monthsSinceStart(start, rules, end))

        return LoanBalance(
            balance,
            unpaid,
            principalPaid,
            interestPaid,
            interestGen,
        )
    }

    private fun monthsSinceStart(start: LocalDate, rules: InterestRules,
                                 date: LocalDate): Double {
        if (!date.isAfter(start)) return 0.0
        val whole = ChronoUnit.MONTHS.between(start, date)
        // Leftover days count as 1/30 month each: Jan 15 to Mar 20 is 2 + 5/30 ≈ 2.167 before
        // chargedMonths.
        val fraction = ChronoUnit.DAYS.between(start.plusMonths(whole), date) / 30.0
        return rules.chargedMonths(whole + fraction)
    }

    fun calculateBalance(sub: SubEntry, payments: List<Payment>, currentTimeMillis: Long = System.currentTimeMillis(), rules: InterestRules = InterestRules.current): LoanBalance =
        // A cross account stops accruing at the time it settled.
        calculateBalance(sub.amount, sub.time, sub.interestRate, sub.compoundingMonths, payments, if (sub.cross) minOf(currentTimeMillis, settledTime(sub, currentTimeMillis)) else currentTimeMillis, rules)

    /**
     * When a cross account settled: [SubEntry.settledAt] if set, else [SubEntry.updatedAt] if set,
     * else [fallback].
     */
    fun settledTime(sub: SubEntry, fallback: Long): Long =
        sub.settledAt.takeIf { it > 0 } ?: sub.updatedAt.takeIf { it > 0 } ?: fallback

    /** Total interest accrued up to [currentTimeMillis] with no payments made. */
    fun calculateInterest(
        principal: Double,
        startTimeMillis: Long,
        monthlyRatePercent: Double,
        currentTimeMillis: Long = System.currentTimeMillis(),
        compoundingMonths: Int = 12,
    ): Double = calculateBalance(
        principal, startTimeMillis, monthlyRatePercent, compoundingMonths, emptyList(), currentTimeMillis,
    ).totalInterest

    fun calculateInterest(sub: SubEntry, currentTimeMillis: Long = System.currentTimeMillis()): Double =
        calculateInterest(sub.amount, sub.time, sub.interestRate, currentTimeMillis, sub.compoundingMonths)

    fun calculateTotal(
        principal: Double,
        startTimeMillis: Long,
        monthlyRatePercent: Double,
        currentTimeMillis: Long = System.currentTimeMillis(),
    ): Double = principal + calculateInterest(principal, startTimeMillis, monthlyRatePercent, currentTimeMillis)

    fun durationText(startTimeMillis: Long, endTimeMillis: Long = System.currentTimeMillis()): String {
        val zone = ZoneId.systemDefault()
        val start = Instant.ofEpochMilli(startTimeMillis).atZone(zone).toLocalDate()
        val end = Instant.ofEpochMilli(endTimeMillis).atZone(zone).toLocalDate()
        // Negative components are skipped, so an end before start yields "Today".
        val period = Period.between(start, end)
        return buildString {
            if (period.years > 0) append(t("${period.years}y ", "${period.years} साल ", "${period.years} saal "))
            if (period.months > 0) append(t("${period.months}m ", "${period.months} महीने ", "${period.months} mahine "))
            if (period.days > 0) append(t("${period.days}d", "${period.days} दिन", "${period.days} din"))
        }.trim().ifEmpty { t("Today", "आज", "Aaj") }
    }

    fun overdueMonths(startTimeMillis: Long): Int {
        val zone = ZoneId.systemDefault()
        val start = Instant.ofEpochMilli(startTimeMillis).atZone(zone).toLocalDate()
        // Counts whole calendar months up to today; the result is negative when start is in the
        // future.
        return ChronoUnit.MONTHS.between(start, LocalDate.now(zone)).toInt()
    }
}

fun Double.toIndianRupees(): String {
    if (this == 0.0) return "₹0"
    val parts = String.format("%.2f", this).split(".")
    val integerPart = parts[0].toLong()
    val decimalPart = parts[1]
    val s = integerPart.toString()
    val sb = StringBuilder()
    if (s.length <= 3) {
        sb.append(s)
    } else {
        sb.append(s.substring(0, s.length - 3))
        sb.append(",")
        sb.append(s.substring(s.length - 3))
    }
    // Group the digits left of the first comma in pairs, e.g. 1234567 → 12,34,567.
    var i = sb.length - 6
    while (i > 0) {
        sb.insert(i, ",")
        i -= 2
    }
    return "₹$sb.$decimalPart"
}

/** The same text as [Double.toIndianRupees], for callers that pass the amount. */
@JvmName("toIndianRupeesOf")
fun toIndianRupees(amount: Double): String = amount.toIndianRupees()
