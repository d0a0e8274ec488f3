/*
 * Checks ShopCalculator's pure rules without any UI: an item's price from net weight, wastage,
 * making and stones, deriving rates from 24K by purity factor, and the report figures. The tests
 * call the calculator directly with hand-built StockItem and Invoice values and a fixed "now".
 * Each expected figure can be worked out by hand from the inputs, as the inline notes show.
 */
package com.torvotor.ujkhataapp.shop

import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.StockItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pricing and report rules the shop's home, stock and reports rest on. */
class ShopRulesTest {
    /**
     * Milliseconds in one day, used to age stock pieces and bills.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test fun itemPriceAddsWastageMakingAndStonesOnNetWeight() {
        // The net weight is gross minus stones: 12 − 2 = 10 g.
        val piece = StockItem(grossWeight = 12.0, stoneWeight = 2.0, wastagePercent = 5.0, stoneCharges = 1500.0)
        // 10 g net × 1.05 × 6000 = 63000 metal
        assertEquals(63000.0 + 4000 + 1500, ShopCalculator.itemPrice(piece.copy(makingType = "PER_GRAM", makingValue = 400.0), 6000.0), 0.0)
        // Percent making is taken on the metal value: 12% of 63000 = 7560.
        assertEquals(63000.0 + 7560 + 1500, ShopCalculator.itemPrice(piece.copy(makingType = "PERCENT", makingValue = 12.0), 6000.0), 0.0)
        assertEquals(63000.0 + 2500 + 1500, ShopCalculator.itemPrice(piece.copy(makingType = "FIXED", makingValue = 2500.0), 6000.0), 0.0)
        // Stones heavier than the piece leave no metal to price.
        assertEquals(1500.0, ShopCalculator.itemPrice(piece.copy(stoneWeight = 20.0, makingType = "PER_GRAM", makingValue = 400.0), 6000.0), 0.0)
    }

    @Test fun ratesDeriveFromTwentyFourKaratByPurityFactorAndSilverIsApart() {
        val base = 7000.0
        // Multiplies each purity factor by the 24K rate, giving one per-gram rate per karat.
        val derived = ShopCalculator.purityFactor.mapValues { (_, f) -> f * base }
        // A 22K rate of 6412 at a 7000 base means a factor of 0.916.
        assertEquals(6412.0, derived.getValue("22K"), 1e-9)
        assertEquals(5250.0, derived.getValue("18K"), 1e-9)
        // The factor map holds exactly these six karats and no silver key.
        assertEquals(setOf("24K", "23K", "22K", "20K", "18K", "14K"), derived.keys)
        // The silver check matches "silver" in lower case and a longer name starting with Silver.
        assertTrue(ShopCalculator.isSilver("Silver Desi") && ShopCalculator.isSilver("silver") && !ShopCalculator.isSilver("22K"))
    }

    @Test fun reportAgesUnsoldStockCountsTodayAndMonthAndSkipsEstimates() {
        val now = System.currentTimeMillis()
        fun piece(daysOld: Long, grams: Double = 10.0, purity: String = "22K", sold: Boolean = false) =
            StockItem(purity = purity, grossWeight = grams, time = now - daysOld * day, status = if (sold) "SOLD" else "IN_STOCK")
        // Ages are 60, 75, 59, 45 and 44 days at 22K 10 g, a sold 90-day piece, and a 1-day 1.2 g
        // 18K piece.
        val stock = listOf(piece(60), piece(75), piece(59), piece(45), piece(44), piece(90, sold = true), piece(1, 1.2, "18K"))
        val line = InvoiceLine(category = "Ring", netWeight = 10.0, rate = 6000.0)
        val today = Invoice(lines = listOf(line), gstPercent = 0.0, time = now,
            payments = listOf(InvoicePayment(amount = 60000.0, time = now)))
        val overpaid = Invoice(lines = listOf(line), gstPercent = 0.0, time = now,
            payments = listOf(InvoicePayment(amount = 70000.0, time = now)))
        val old = Invoice(lines = listOf(line), gstPercent = 0.0, time = now - 400 * day,
            payments = listOf(InvoicePayment(amount = 10000.0, time = now)))
        val estimate = Invoice(kind = "ESTIMATE", lines = listOf(line), time = now)
        // Only the 22K rate is given, so the 18K piece has no price.
        val r = ShopCalculator.report(listOf(today, overpaid, old, estimate), stock, mapOf("22K" to 6000.0), now)

        assertEquals(2, r.deadItemsCount)   // 60 and 75 days
        assertEquals(2, r.oldItemsCount)    // 45 and 59 days
        assertEquals(1, r.lowItemsCount)    // the 18K purity holds 1.2 g
        // Six pieces are in stock, because the sold piece is left out.
        assertEquals(6, r.stockPieces)
        // The value is five 22K pieces × 10 g × 6000 = 300000.
        assertEquals(5 * 60000.0, r.stockValue, 0.0) // 18K has no rate
        // Today's sales are the two bills dated now at 60000 each; the 400-day-old bill and the
        // estimate are left out.
        assertEquals(120000.0, r.todaySales, 0.0)
        assertEquals(2, r.todayBills)
        assertEquals(140000.0, r.todayCollected, 0.0) // a payment today on an old bill counts
        assertEquals(50000.0, r.totalDue, 0.0)         // the overpaid bill adds nothing
        // Only the old bill still owes money: 60000 − 10000 = 50000.
        assertEquals(1, r.dueBills)
        // Ring's count of 2 comes from the two bills dated now; the estimate's line is skipped.
        assertEquals(listOf("Ring"), r.topCategories.map { it.category })
        assertEquals(2, r.topCategories.single().count)
    }
}
