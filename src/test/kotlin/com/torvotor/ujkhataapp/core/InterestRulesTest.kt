package com.torvotor.ujkhataapp.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.torvotor.ujkhataapp.core.utils.CompoundingOption
import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.InterestRules
import com.torvotor.ujkhataapp.core.utils.InterestRules.Period
import com.torvotor.ujkhataapp.data.model.CustomerSummary
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.RiskLevel
import com.torvotor.ujkhataapp.data.model.SubEntry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

/** Counting rules, compounding presets, settlement, overdue months and risk levels the loan screens rest on. */
@RunWith(RobolectricTestRunner::class)
class InterestRulesTest {
    private fun at(y: Int, m: Int, d: Int) = LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun monthsFromToday(m: Long) = LocalDate.now().plusMonths(m).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private val dayByDay = InterestRules()
    private val start = at(2024, 1, 1)
    private fun balance(compounding: Int, end: Long, payments: List<Payment> = emptyList()) =
        InterestCalculator.calculateBalance(10_000.0, start, 2.0, compounding, payments, end, dayByDay)

    @After fun restoreRules() = InterestRules.set(InterestRules())

    @Test
    fun storedRulesLoadWithFallbacksAndSummaries() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("ujkhata_interest_rules", Context.MODE_PRIVATE).edit()
            .putString("minimum", "BOGUS").putString("counting", "FULL_MONTH").commit()
        InterestRules.init(context)
        assertEquals(InterestRules(Period.NONE, Period.FULL_MONTH), InterestRules.current)

        InterestRules.set(InterestRules(Period.HALF_MONTH, Period.HALF_MONTH))
        InterestRules.init(context)   // what the next start reads
        assertEquals(InterestRules(Period.HALF_MONTH, Period.HALF_MONTH), InterestRules.current)
        // The calculator's default rules are the stored ones: 1 month 5 days is charged as 1.5 months.
        assertEquals(300.0, InterestCalculator.calculateBalance(10_000.0, start, 2.0, 0, emptyList(), at(2024, 2, 6)).totalInterest, 1e-6)

        assertEquals("Day by day from the loan date", InterestRules().summary)
        assertEquals("Counted in full months", InterestRules(Period.NONE, Period.FULL_MONTH).summary)
        assertEquals("Min. 15 days, then half months", InterestRules(Period.HALF_MONTH, Period.HALF_MONTH).summary)
    }

    @Test
    fun compoundingPresetsAndCustomMonths() {
        assertEquals(CompoundingOption.YEARLY, CompoundingOption.presetFor(12))
        assertEquals(CompoundingOption.NONE, CompoundingOption.presetFor(0))
        assertNull(CompoundingOption.presetFor(9))
        assertEquals("Simple", CompoundingOption.labelFor(0))
        assertEquals("Simple", CompoundingOption.labelFor(-2))
        assertEquals("1 month", CompoundingOption.labelFor(1))
        assertEquals("9 months", CompoundingOption.labelFor(9))

        // Monthly for 2 months: month 1's 200 joins the balance, month 2 runs on 10 200.
        val monthly = balance(CompoundingOption.MONTHLY.months, at(2024, 3, 1))
        assertEquals(10_200.0, monthly.principalOutstanding, 1e-6)
        assertEquals(404.0, monthly.totalInterest, 1e-6)
        // Quarterly for 7 months: folds at 3 and 6, month 7 runs on 11 236.
        val quarterly = balance(CompoundingOption.QUARTERLY.months, at(2024, 8, 1))
        assertEquals(11_236.0, quarterly.principalOutstanding, 1e-6)
        assertEquals(224.72, quarterly.interestOutstanding, 1e-6)
        // A negative custom period is simple interest.
        assertEquals(400.0, balance(-3, at(2024, 3, 1)).totalInterest, 1e-6)
        // A payment on the fold day settles the year's interest before it would join the principal.
        val paidOnFold = balance(12, at(2025, 2, 1), listOf(Payment(amount = 2_400.0, time = at(2025, 1, 1))))
        assertEquals(2_400.0, paidOnFold.interestPaid, 1e-6)
        assertEquals(0.0, paidOnFold.principalPaid, 1e-6)
        assertEquals(10_200.0, paidOnFold.totalOutstanding, 1e-6)
        // A payment dated after the balance date counts on that date.
        val early = balance(0, at(2024, 2, 1), listOf(Payment(amount = 500.0, time = at(2024, 3, 1))))
        assertEquals(9_700.0, early.totalOutstanding, 1e-6)
    }

    @Test
    fun settledLoanStopsAtSettledThenUpdatedThenNow() {
        val crossed = SubEntry(amount = 10_000.0, interestRate = 2.0, compoundingMonths = 0, time = start, cross = true)
        val later = at(2024, 7, 1)
        // settledAt unset: the last update stands in for it.
        assertEquals(200.0, InterestCalculator.calculateBalance(crossed.copy(updatedAt = at(2024, 2, 1)), emptyList(), later, dayByDay).totalInterest, 1e-6)
        // Neither set: it accrues to the balance date like an open loan.
        assertEquals(1_200.0, InterestCalculator.calculateBalance(crossed, emptyList(), later, dayByDay).totalInterest, 1e-6)
        // An open loan ignores a stale settledAt.
        assertEquals(1_200.0, InterestCalculator.calculateBalance(crossed.copy(cross = false, settledAt = at(2024, 2, 1)), emptyList(), later, dayByDay).totalInterest, 1e-6)
    }

    @Test
    fun overdueMonthsAndRiskLevels() {
        assertEquals(7, InterestCalculator.overdueMonths(monthsFromToday(-7)))
        assertEquals(0, InterestCalculator.overdueMonths(monthsFromToday(0)))
        assertEquals(-2, InterestCalculator.overdueMonths(monthsFromToday(2)))

        fun risk(months: Int) = CustomerSummary("c", 1.0, 0.0, 0.0, 0.0, 1, months).riskLevel
        assertEquals(RiskLevel.LOW, risk(-2))
        assertEquals(RiskLevel.LOW, risk(5))
        assertEquals(RiskLevel.MEDIUM, risk(6))
        assertEquals(RiskLevel.MEDIUM, risk(11))
        assertEquals(RiskLevel.HIGH, risk(12))

        assertEquals("1y 2m 3d", InterestCalculator.durationText(start, at(2025, 3, 4)))
        assertEquals("Today", InterestCalculator.durationText(at(2024, 3, 1), start))
    }
}
