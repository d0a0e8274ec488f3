/*
 * Plain JVM tests of three shop rules: how a received sum is spread over unpaid bills, how a
 * GSTIN's first two digits name a state, and how purchase value is worked out.
 */
package com.torvotor.ujkhataapp.shop

import com.torvotor.ujkhataapp.core.utils.DueBill
import com.torvotor.ujkhataapp.core.utils.GstState
import com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator
import com.torvotor.ujkhataapp.data.model.Invoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BillRulesTest {
    @Test
    fun udhaarIsAllocatedOldestFirstAndNeverPastADue() {
        val newer = DueBill(Invoice(id = "b", time = 2_000L), 800.0)
        val older = DueBill(Invoice(id = "a", time = 1_000L), 1_000.0)
        val third = DueBill(Invoice(id = "c", time = 3_000L), 500.0)
        // The bills arrive unsorted; 1500 fills a (1000) first, then 500 of b's 800, and c gets
        // nothing.
        val out = ShopBooksCalculator.allocate(1_500.0, listOf(newer, third, older))
        assertEquals(listOf("a" to 1_000.0, "b" to 500.0), out.map { it.first.id to it.second })
        // A zero amount allocates nothing.
        assertEquals(emptyList<Pair<Invoice, Double>>(), ShopBooksCalculator.allocate(0.0, listOf(older)))
    }

    @Test
    fun gstinStateCodeDecidesTheState() {
        // A leading space is accepted, and the state comes from the code 27.
        assertEquals("Maharashtra", GstState.of(" 27ABCDE1234F1Z5")?.name)
        assertEquals("07", GstState.of("07AAAAA0000A1Z5")?.code)
        assertNull(GstState.of("25XYZ"))
        assertNull(GstState.of("7"))
    }

    @Test
    fun purchaseValueIsFineWeightTimesRateRounded() {
        // 10 g at 91.6% touch and 6000/g: 9.16 g fine = 54960.
        assertEquals(54_960.0, ShopBooksCalculator.purchaseValue(10.0, 91.6, 6_000.0), 0.0)
        // 0.05 × 1.00 × 55 = 2.75, rounded to 3.
        assertEquals(3.0, ShopBooksCalculator.purchaseValue(0.05, 100.0, 55.0), 0.0)
    }
}
