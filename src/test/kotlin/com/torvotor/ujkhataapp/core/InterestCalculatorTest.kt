/*
 * Tests InterestRules.chargedMonths and InterestCalculator.calculateBalance on 10 000 at 2% a
 * month from a fixed start. Each figure is worked from whole calendar months and days.
 * calculateBalance takes principal, start, monthly rate, compounding months, payments, end and
 * rules. A SubEntry overload is used for crossed loans. dayByDay is the plain rule with no
 * minimum, so most expected values are simple multiples of 200 a month.
 */
package com.torvotor.ujkhataapp.core

import com.torvotor.ujkhataapp.core.utils.InterestCalculator
import com.torvotor.ujkhataapp.core.utils.InterestRules
import com.torvotor.ujkhataapp.core.utils.InterestRules.Period
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class InterestCalculatorTest {
    /**
     * Builds epoch millis at the start of a local day in the system zone, so each due spans whole
     * days.
     */
    private fun at(y: Int, m: Int, d: Int) = LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * No minimum and day counting, so the elapsed fraction is charged as it stands.
     */
    private val dayByDay = InterestRules(Period.NONE, Period.DAY)
    private val start = at(2024, 1, 1)

    @Test
    fun presetsCountElapsedMonths() {
        // The five presets of the interest-rules sheet, on a short and a longer due.
        assertEquals(0.3, dayByDay.chargedMonths(0.3), 1e-9)
        // A full-month minimum lifts 0.3 to 1 but leaves 1.2, which is already above it,
        // unchanged.
        assertEquals(1.0, InterestRules(Period.FULL_MONTH, Period.DAY).chargedMonths(0.3), 1e-9)
        assertEquals(1.2, InterestRules(Period.FULL_MONTH, Period.DAY).chargedMonths(1.2), 1e-9)
        assertEquals(0.5, InterestRules(Period.HALF_MONTH, Period.DAY).chargedMonths(0.3), 1e-9)
        assertEquals(1.5, InterestRules(Period.HALF_MONTH, Period.HALF_MONTH).chargedMonths(1.2), 1e-9)
        assertEquals(1.5, InterestRules(Period.HALF_MONTH, Period.HALF_MONTH).chargedMonths(1.5), 1e-9)
        assertEquals(2.0, InterestRules(Period.FULL_MONTH, Period.FULL_MONTH).chargedMonths(1.2), 1e-9)
        assertEquals(2.0, InterestRules(Period.FULL_MONTH, Period.FULL_MONTH).chargedMonths(2.0), 1e-9)
        assertEquals(0.0, InterestRules(Period.FULL_MONTH, Period.FULL_MONTH).chargedMonths(0.0), 1e-9)

        // Through the balance: 10 000 at 2 % for 1 month 15 days.
        val end = at(2024, 2, 16)
        // The fourth argument 0 means no compounding; 12 gives yearly compounding in the next
        // test.
        fun interest(rules: InterestRules) =
            InterestCalculator.calculateBalance(10_000.0, start, 2.0, 0, emptyList(), end, rules).totalInterest
        // 1.5 months at 200 gives 300. Full-month counting rounds up to 2 months, giving 400.
        // Half-month counting keeps 1.5, giving 300.
        assertEquals(300.0, interest(dayByDay), 1e-6)
        assertEquals(400.0, interest(InterestRules(Period.FULL_MONTH, Period.FULL_MONTH)), 1e-6)
        assertEquals(300.0, interest(InterestRules(Period.HALF_MONTH, Period.HALF_MONTH)), 1e-6)
    }

    @Test
    fun simpleAndCompoundingInterest() {
        val end = at(2025, 2, 1) // 13 months
        val simple = InterestCalculator.calculateBalance(10_000.0, start, 2.0, 0, emptyList(), end, dayByDay)
        // 13 months at 200 a month gives 2 600, all of it still owed alongside the untouched
        // principal.
        assertEquals(2_600.0, simple.totalInterest, 1e-6)
        assertEquals(10_000.0, simple.principalOutstanding, 1e-6)
        assertEquals(12_600.0, simple.totalOutstanding, 1e-6)

        // Yearly: the first 12 months' 2 400 joins the balance, month 13 runs on 12 400.
        val yearly = InterestCalculator.calculateBalance(10_000.0, start, 2.0, 12, emptyList(), end, dayByDay)
        // Month 13 charges 2% of 12 400, which is 248, so the total is 2 400 + 248.
        assertEquals(2_648.0, yearly.totalInterest, 1e-6)
        assertEquals(12_400.0, yearly.principalOutstanding, 1e-6)
        assertEquals(248.0, yearly.interestOutstanding, 1e-6)

        // A zero principal owes exactly nothing, hence the zero delta.
        assertEquals(InterestCalculator.calculateBalance(0.0, start, 2.0, 0, emptyList(), end, dayByDay).totalOutstanding, 0.0, 0.0)
    }

    @Test
    fun paymentsGoToInterestFirst() {
        val payments = listOf(
            Payment(id = "p1", amount = 500.0, time = at(2024, 2, 1)),
            Payment(id = "p0", amount = -50.0, time = at(2024, 1, 15)), // dropped
        )
        // At the first payment one month has run, so 200 of interest is due. The 500 pays those
        // 200 and 300 of principal, leaving 9 700. The next month adds 2% of 9 700, which is 194.
        val b = InterestCalculator.calculateBalance(10_000.0, start, 2.0, 0, payments, at(2024, 3, 1), dayByDay)
        assertEquals(200.0, b.interestPaid, 1e-6)
        assertEquals(300.0, b.principalPaid, 1e-6)
        assertEquals(9_700.0, b.principalOutstanding, 1e-6)
        assertEquals(194.0, b.interestOutstanding, 1e-6)
        assertEquals(394.0, b.totalInterest, 1e-6)

        // Overpaying clears the loan; the excess is not counted as paid.
        val over = InterestCalculator.calculateBalance(10_000.0, start, 2.0, 0,
            listOf(Payment(amount = 20_000.0, time = at(2024, 2, 1))), at(2024, 3, 1), dayByDay)
        assertEquals(0.0, over.totalOutstanding, 1e-6)
        // Only the 10 200 owed at the payment date counts as paid.
        assertEquals(10_200.0, over.totalPaid, 1e-6)

        // A crossed (settled) loan stops accruing when it settled.
        val crossed = SubEntry(amount = 10_000.0, interestRate = 2.0, compoundingMonths = 0, time = start,
            cross = true, settledAt = at(2024, 2, 1))
        // The loan settles after one month, so only 200 accrues although the end date is six
        // months after the start.
        assertEquals(200.0, InterestCalculator.calculateBalance(crossed, emptyList(), at(2024, 7, 1), dayByDay).totalInterest, 1e-6)
    }
}
