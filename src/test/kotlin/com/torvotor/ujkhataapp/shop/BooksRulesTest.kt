/*
 * Plain JVM tests of ShopBooksCalculator's karigar and stock-count rules. They cover touch
 * percentages by purity, fine metal per transaction, the karigar balance, and the split of a stock
 * count into found, missing and unknown.
 */
package com.torvotor.ujkhataapp.shop

import com.torvotor.ujkhataapp.core.utils.ShopBooksCalculator
import com.torvotor.ujkhataapp.data.model.KarigarTxn
import com.torvotor.ujkhataapp.data.model.StockAudit
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.StockStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BooksRulesTest {
    /**
     * Builds a karigar transaction with every unused field at zero and purity 22K.
     */
    private fun txn(type: String, weight: Double = 0.0, touch: Double = 0.0, wastage: Double = 0.0, amount: Double = 0.0, purity: String = "22K") =
        KarigarTxn(type = type, purity = purity, weight = weight, touchPercent = touch, wastagePercent = wastage, amount = amount)

    @Test fun touchAndFineMetal() {
        assertEquals(91.6, ShopBooksCalculator.touchFor("22K"), 1e-9)
        assertEquals(75.0, ShopBooksCalculator.touchFor("18K"), 1e-9)
        // An unknown purity falls back to the 22K touch.
        assertEquals(91.6, ShopBooksCalculator.touchFor("odd"), 1e-9)
        assertEquals(100.0, ShopBooksCalculator.touchFor("Silver"), 1e-9)
        assertEquals(9.16, ShopBooksCalculator.fine(txn("ISSUE", 10.0, 91.6, wastage = 5.0)), 1e-9)   // wastage only on RECEIVE
        // On RECEIVE the wastage is added to the touch: 8 × (91.6 + 2) % = 7.488.
        assertEquals(7.488, ShopBooksCalculator.fine(txn("RECEIVE", 8.0, 91.6, 2.0)), 1e-9)
        assertEquals(0.0, ShopBooksCalculator.fine(txn("LABOUR", 8.0, 91.6, amount = 300.0)), 1e-9)
    }

    @Test fun karigarBalanceKeepsGoldSilverAndMoneyApart() {
        val b = ShopBooksCalculator.balance(listOf(
            txn("ISSUE", 10.0, 91.6),
            txn("RECEIVE", 8.0, 91.6, 2.0, amount = 1500.0),
            txn("ISSUE", 100.0, 100.0, purity = "Silver"),
            txn("RECEIVE", 40.0, 100.0, purity = "Silver 999"),
            txn("LABOUR", amount = 200.0),
            txn("PAYMENT", amount = 2000.0),
        ))
        assertEquals(9.16, b.goldGiven, 1e-9); assertEquals(7.488, b.goldReceived, 1e-9)
        // 9.16 given less 7.488 received.
        assertEquals(1.672, b.goldWithKarigar, 1e-9)
        // 100 issued less 40 received; Silver 999 counts as silver.
        assertEquals(60.0, b.silverWithKarigar, 1e-9)
        // Labour is the RECEIVE amount of 1500 plus the LABOUR entry of 200.
        assertEquals(1700.0, b.labour, 1e-9); assertEquals(2000.0, b.paid, 1e-9)
        assertEquals(-300.0, b.moneyOwed, 1e-9)            // advance paid to the karigar
        assertTrue(b.hasGold && b.hasMoney && !b.isSettled)
        // The gold is even and labour exceeds payments by 0.4, which still counts as settled.
        val even = ShopBooksCalculator.balance(listOf(txn("ISSUE", 10.0, 91.6), txn("RECEIVE", 10.0, 91.6), txn("LABOUR", amount = 100.4), txn("PAYMENT", amount = 100.0)))
        assertTrue(even.isSettled)
        assertTrue(ShopBooksCalculator.balance(emptyList()).isSettled)
    }

    @Test fun auditResultSplitsFoundMissingAndUnknown() {
        val a = StockItem(id = "a", tagNo = "T3"); val b = StockItem(id = "b", tagNo = "T1")
        val c = StockItem(id = "c", tagNo = "T2"); val sold = StockItem(id = "s", tagNo = "T0", status = StockStatus.SOLD)
        // s is marked found but is sold, so it is left out of found as well.
        val r = ShopBooksCalculator.auditResult(StockAudit(foundIds = setOf("c", "s"), unknownCodes = listOf("X9")), listOf(a, b, c, sold))
        assertEquals(listOf(c), r.found)
        assertEquals(listOf(b, a), r.missing)             // by tag no.
        assertEquals(listOf("X9"), r.unknown)
        assertEquals(3, r.total)                          // sold pieces left out
        assertFalse(sold in r.missing)
    }
}
