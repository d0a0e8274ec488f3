/*
 * Checks the bill arithmetic for jewellery sales under Robolectric. One stock ring is turned into
 * a bill line at 6 000 per gram, and that line feeds both a whole-bill total and the making-charge
 * variants. Totals run from the items total through the discount, GST on what is left, old gold
 * taken off, rounding to whole rupees, and payments against the result.
 */
package com.torvotor.ujkhataapp.core

import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceKind
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.OldGoldLine
import com.torvotor.ujkhataapp.data.model.StockItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopCalculatorTest {
    // 10 g net (12 g gross less 2 g stones) of 22K at 6 000/g, making 500/g, stones 1 000.
    private val ring = StockItem(id = "s1", tagNo = "T1", name = "Ring", purity = "22K", grossWeight = 12.0,
        stoneWeight = 2.0, stoneCharges = 1_000.0, makingType = "PER_GRAM", makingValue = 500.0)
    /**
     * Shared by both tests: 60 000 of metal (10 g × 6 000), 5 000 making (10 × 500) and 1 000 of
     * stones.
     */
    private val line = ShopCalculator.lineFromStock(ring, 6_000.0)

    @Test
    fun billTotalsWithGstOldGoldAndDiscount() {
        assertEquals(10.0, line.netWeight, 1e-9)
        assertEquals(66_000.0, ShopCalculator.lineAmount(line), 1e-6)
        assertEquals(66_000.0, ShopCalculator.itemPrice(ring, 6_000.0), 1e-6)

        val bill = Invoice(id = "i1", lines = listOf(line), discount = 999.8, gstPercent = 3.0,
            oldGold = listOf(OldGoldLine(purity = "22K", weight = 5.0, rate = 6_000.0, deductionPercent = 2.0)),
            payments = listOf(InvoicePayment(amount = 20_000.0)))
        val t = ShopCalculator.totals(bill)
        assertEquals(66_000.0, t.itemsTotal, 1e-6)
        // 66 000 less the 999.8 discount.
        assertEquals(65_000.2, t.taxable, 1e-6)
        // 65 000.2 × 3 % is 1 950.006, so the figure is kept to two decimals.
        assertEquals(1_950.01, t.gst, 1e-6)          // 3 % of the amount after discount
        assertEquals(29_400.0, t.oldGold, 1e-6)      // 5 g less 2 % at 6 000
        // 65 000.2 + 1 950.01 − 29 400, before rounding.
        assertEquals(37_550.0, t.grandTotal, 1e-6)   // 37 550.21 rounded
        assertEquals(-0.21, t.roundOff, 1e-6)
        // 37 550 less the 20 000 paid.
        assertEquals(17_550.0, t.due, 1e-6)
        assertFalse(t.isPaid)

        // A discount above the items total is cut to it, a negative one to 0; an estimate has no due.
        assertEquals(66_000.0, ShopCalculator.totals(bill.copy(discount = 1e6, oldGold = emptyList())).discount, 1e-6)
        assertEquals(0.0, ShopCalculator.totals(bill.copy(discount = -5.0)).discount, 1e-6)
        val estimate = ShopCalculator.totals(bill.copy(kind = InvoiceKind.ESTIMATE, payments = emptyList()))
        assertEquals(0.0, estimate.due, 1e-6)
        // isPaid holds for an estimate even with nothing paid.
        assertTrue(estimate.isPaid)
    }

    @Test
    fun makingChargeTypes() {
        val percent = line.copy(makingType = "PERCENT", makingValue = 12.0, stoneCharges = 0.0, wastagePercent = 2.0)
        assertEquals(61_200.0, ShopCalculator.metalValue(percent), 1e-6)   // wastage adds 2 % of the metal
        // 12 % of the 61 200 metal value with wastage, not of the bare 60 000.
        assertEquals(7_344.0, ShopCalculator.making(percent), 1e-6)
        assertEquals(2_500.0, ShopCalculator.making(line.copy(makingType = "FIXED", makingValue = 2_500.0)), 1e-6)
        // A line given only weight and making value is charged per gram: 10 × 500.
        assertEquals(5_000.0, ShopCalculator.making(InvoiceLine(netWeight = 10.0, makingValue = 500.0)), 1e-6)
    }
}
