/*
 * Prices jewellery invoice lines, totals whole invoices, builds a shop report and spells rupee
 * amounts in words. A line's amount is its metal value plus making and stone charges, and `totals`
 * builds on those line amounts. `report` then works out `totals` once per bill and reuses it for
 * daily, monthly and six-month sums. The object holds only fixed word and purity tables, so calls
 * need no set order.
 */
package com.torvotor.ujkhataapp.core.utils

import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.OldGoldLine
import com.torvotor.ujkhataapp.data.model.StockItem
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.round

/** All billing, purity and business-report maths. */
object ShopCalculator {

    /**
     * Rounds to two decimals through kotlin.math.round, which sends ties to the even integer:
     * 0.125 becomes 12.5, then 12, then 0.12.
     */
    private fun r2(v: Double) = round(v * 100.0) / 100.0

    // ---- Purity ----
    val purityFactor = mapOf("24K" to 1.000, "23K" to 0.958, "22K" to 0.916,
        "20K" to 0.833, "18K" to 0.750, "14K" to 0.585)
    fun isSilver(purity: String) = purity.startsWith("Silver", ignoreCase = true)

    // ---- Line billing ----
    fun metalValue(netWeight: Double, wastagePercent: Double, rate: Double) =
        r2(netWeight * (1 + wastagePercent / 100.0) * rate)

    /**
     * PERCENT takes a percent of the metal value and FIXED is a flat amount. Any other type
     * string, unknown ones included, is charged per gram of net weight. Example: 10 g at 5%
     * wastage and rate 6000 gives a metal value of 63000, and PERCENT 12 then gives 7560.
     */
    fun making(type: String, value: Double, netWeight: Double, metalValue: Double) = r2(
        when (type) {
            "PERCENT" -> metalValue * value / 100.0
            "FIXED" -> value
            else -> value * netWeight
        },
    )

    fun metalValue(l: InvoiceLine) = metalValue(l.netWeight, l.wastagePercent, l.rate)
    fun making(l: InvoiceLine) = making(l.makingType, l.makingValue, l.netWeight, metalValue(l))
    /**
     * Each part is rounded on its own before the sum is rounded again, so a line amount can differ
     * by a paisa from one-step rounding.
     */
    fun lineAmount(l: InvoiceLine) = r2(metalValue(l) + making(l) + l.stoneCharges)

    /**
     * Deduction lowers the weight before the rate is applied: 10 g, 8% and rate 5000 give 46000.
     */
    fun oldGoldValue(o: OldGoldLine) =
        r2(o.weight * (1 - o.deductionPercent / 100.0) * o.rate)

    /**
     * Uses the rate passed in, not one stored on the item. It follows the same formula as
     * `lineAmount`, so it equals `lineAmount(lineFromStock(item, rate))`.
     */
    fun itemPrice(item: StockItem, rate: Double): Double {
        val metal = metalValue(item.netWeight, item.wastagePercent, rate)
        return r2(metal + making(item.makingType, item.makingValue, item.netWeight, metal) + item.stoneCharges)
    }

    fun lineFromStock(item: StockItem, rate: Double) = InvoiceLine(
        stockId = item.id, tagNo = item.tagNo, description = item.name,
        category = item.category, purity = item.purity,
        grossWeight = item.grossWeight, netWeight = item.netWeight, rate = rate,
        wastagePercent = item.wastagePercent, makingType = item.makingType,
        makingValue = item.makingValue, stoneCharges = item.stoneCharges,
        huid = item.huid, pieces = item.pieces, costPrice = item.costPrice,
    )

    /**
     * Discount is clamped to between 0 and the subtotal, and GST is charged on the discounted
     * amount. Old gold is subtracted after GST, so the grand total can go negative. Example: 1000
     * after discount, 3% GST and 200.4 old gold give 829.6 exactly, which rounds to 830 with a
     * round-off of 0.4.
     */
    fun totals(inv: Invoice): InvoiceTotals {
        val subtotal = r2(inv.lines.sumOf { lineAmount(it) })
        val discount = inv.discount.coerceIn(0.0, subtotal)
        val afterDiscount = r2(subtotal - discount)
        val gst = r2(afterDiscount * inv.gstPercent / 100.0)
        val oldGold = r2(inv.oldGold.sumOf { oldGoldValue(it) })
        val exact = afterDiscount + gst - oldGold
        val grand = round(exact)
        val roundOff = r2(grand - exact)
        val paid = r2(inv.payments.sumOf { it.amount })
        // Estimates never owe anything. An overpaid bill gets a negative due.
        val due = if (inv.isEstimate) 0.0 else r2(grand - paid)
        return InvoiceTotals(subtotal, discount, afterDiscount, gst, oldGold, roundOff, grand, paid, due)
    }

    // ---- Business report ----
    fun report(
        invoices: List<Invoice>,
        stock: List<StockItem>,
        rates: Map<String, Double>,
        now: Long = System.currentTimeMillis(),
    ): ShopReport {
        val bills = invoices.filter { !it.isEstimate } // estimates are not sales
        val dayStart = startOfDay(now)
        val monthStart = startOfMonth(now)
        // Totals are worked out once per bill and looked up by invoice in every sum below.
        val totalsMap = bills.associateWith { totals(it) }

        val todayInv = bills.filter { it.time >= dayStart }
        val monthInv = bills.filter { it.time >= monthStart }
        val allPayments = bills.flatMap { it.payments }

        // Stock valuation by purity
        val inHand = stock.filter { !it.isSold }
        // Pieces with a blank purity are pooled as "Other". A purity with no entry in `rates` is
        // valued at zero.
        val byPurity = inHand.groupBy { it.purity.ifBlank { "Other" } }
            .map { (purity, items) ->
                val grams = items.sumOf { it.netWeight }
                val rate = rates[purity] ?: 0.0
                PurityStock(purity, items.size, r2(grams), r2(grams * rate))
            }.sortedByDescending { it.value }

        // Stock ageing: days since each unsold piece was added
        val ageDays = inHand.map { (now - it.time) / DAY_MS }

        // Profit this month (only lines with a known cost price)
        val monthLines = monthInv.flatMap { it.lines }
        // Lines with a cost price of zero or less are left out of profit, because their margin
        // cannot be known.
        val costed = monthLines.filter { it.costPrice > 0 }
        val profit = r2(costed.sumOf { lineAmount(it) - it.costPrice })

        // Sales by category this month
        val byCategory = monthLines.groupBy { it.category.ifBlank { "Other" } }
            .map { (cat, lines) ->
                CategorySales(cat, count = lines.size, grams = r2(lines.sumOf { it.netWeight }),
                    amount = r2(lines.sumOf { lineAmount(it) }))
            }.sortedByDescending { it.amount }

        val monthOld = monthInv.flatMap { it.oldGold }

        // Month-wise sales for the last 6 months
        val cal = Calendar.getInstance().apply { timeInMillis = monthStart }
        // Gives six entries, oldest first, running from five months back to the current month.
        // Each clones the month-start calendar, so the steps do not add up. Every window is
        // half-open, from one month's start to just before the next.
        val monthly = (5 downTo 0).map { back ->
            val cursor = (cal.clone() as Calendar).apply { add(Calendar.MONTH, -back) }
            val nextStart = (cursor.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
            val invoicesInMonth = bills.filter {
                it.time >= cursor.timeInMillis && it.time < nextStart.timeInMillis
            }
            MonthlySales(cursor.timeInMillis, r2(invoicesInMonth.sumOf { totalsMap.getValue(it).grandTotal }), invoicesInMonth.size)
        }

        // Only positive dues add to `totalDue`, and a bill counts as due only when more than half
        // a rupee is owed. Pieces aged 60 days or more count as dead, and those aged 45 to 59
        // count as old.
        return ShopReport(
            todaySales = r2(todayInv.sumOf { totalsMap.getValue(it).grandTotal }),
            todayBills = todayInv.size,
            todayCollected = r2(allPayments.filter { it.time >= dayStart }.sumOf { it.amount }),
            monthSales = r2(monthInv.sumOf { totalsMap.getValue(it).grandTotal }),
            monthBills = monthInv.size,
            monthCollected = r2(allPayments.filter { it.time >= monthStart }.sumOf { it.amount }),
            monthGst = r2(monthInv.sumOf { totalsMap.getValue(it).gst }),
            monthProfit = profit,
            monthOldGoldWeight = r2(monthOld.sumOf { it.weight }),
            monthOldGoldValue = r2(monthOld.sumOf { oldGoldValue(it) }),
            totalDue = r2(totalsMap.values.sumOf { it.due.coerceAtLeast(0.0) }),
            dueBills = totalsMap.values.count { it.due > 0.5 },
            stockPieces = inHand.size,
            stockValue = r2(byPurity.sumOf { it.value }),
            stockByPurity = byPurity,
            deadItemsCount = ageDays.count { it >= 60 },
            oldItemsCount = ageDays.count { it in 45 until 60 },
            lowItemsCount = byPurity.count { it.netWeight < 2.0 },
            topCategories = byCategory,
            monthly = monthly,
        )
    }

    /**
     * Ages are divided by this as Long values, so part days are dropped.
     */
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /**
     * Truncates to midnight in the device's default time zone.
     */
    private fun startOfDay(now: Long): Long = Calendar.getInstance().apply {
        timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun startOfMonth(now: Long): Long = Calendar.getInstance().apply {
        // Starts from midnight, then moves to day 1, which gives local midnight on the first of
        // the month.
        timeInMillis = startOfDay(now)
        set(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis

    // ---- Rupees in words (Indian system) ----
    private val ones = arrayOf("", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
        "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen")
    private val tens = arrayOf("", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety")

    /**
     * Below twenty a single word is used. Otherwise the tens word is joined to a ones word,
     * skipping an empty one: 40 gives "Forty" and 47 gives "Forty Seven".
     */
    private fun below100(n: Int): String = when {
        n < 20 -> ones[n]
        else -> listOf(tens[n / 10], ones[n % 10]).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Leaves out empty groups: 305 gives "Three Hundred Five" and 300 gives "Three Hundred".
     */
    private fun below1000(n: Int): String = listOfNotNull(
        if (n / 100 > 0) ones[n / 100] + " Hundred" else null,
        if (n % 100 > 0) below100(n % 100) else null,
    ).joinToString(" ")

    /**
     * Rounds the absolute value, so the sign and paise are dropped. The amount is split by Indian
     * place values: 12345678 gives 1 crore, 23 lakh, 45 thousand and 678, which reads "Rupees One
     * Crore Twenty Three Lakh Forty Five Thousand Six Hundred Seventy Eight Only".
     */
    fun amountInWords(amount: Double): String {
        var rupees = round(abs(amount)).toLong()
        if (rupees == 0L) return "Rupees Zero Only"
        val parts = mutableListOf<String>()
        val crore = rupees / 10_000_000; rupees %= 10_000_000
        val lakh = rupees / 100_000; rupees %= 100_000
        val thousand = rupees / 1_000; rupees %= 1_000
        // A crore count of 1000 or more is too large for `below1000`, so it is spelled by
        // recursion with the Rupees and Only wrapper stripped off.
        if (crore > 0) parts += if (crore >= 1000) "${amountInWords(crore.toDouble()).removePrefix("Rupees ").removeSuffix(" Only")} Crore"
            else "${below1000(crore.toInt())} Crore"
        if (lakh > 0) parts += "${below100(lakh.toInt())} Lakh"
        if (thousand > 0) parts += "${below100(thousand.toInt())} Thousand"
        if (rupees > 0) parts += below1000(rupees.toInt())
        return "Rupees ${parts.joinToString(" ")} Only"
    }
}
