/*
 * Builds a fixed set of sample records and writes them through KhataRepository, in two groups:
 * girvi loans and shop-mode data. For girvi data, each customer is written first, then an entry
 * and sub-entry for each loan, then any partial payment, all tied together by ids made from loop
 * indexes. For shop data, metal rates and stock items are saved first, then invoices, one of which
 * carries a stock item in stockUpdates. Dates come from day(), which builds fixed calendar times,
 * or from todayAt(), which builds times on the current day.
 */
package com.torvotor.ujkhataapp.core.utils

import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.InvoiceLine
import com.torvotor.ujkhataapp.data.model.InvoicePayment
import com.torvotor.ujkhataapp.data.model.MetalRate
import com.torvotor.ujkhataapp.data.model.OldGoldLine
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.StockItem
import com.torvotor.ujkhataapp.data.model.SubEntry
import com.torvotor.ujkhataapp.data.repository.KhataRepository
import java.util.Calendar

/** Sample girvi loans and shop-mode data for demos. */
object DemoData {

    /**
     * m is 1-based and turned into Calendar's 0-based month, and clear() zeroes the fields that
     * set() does not touch, so the result has no seconds or milliseconds. For example, day(2026,
     * 5, 2) is 2 May 2026 at 11:00 local time.
     */
    private fun day(y: Int, m: Int, d: Int, h: Int = 11): Long =
        Calendar.getInstance().run { clear(); set(y, m - 1, d, h, 0); timeInMillis }

    /** Today's date at the given hour and minute. */
    private fun todayAt(h: Int, min: Int): Long = Calendar.getInstance().run {
        set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, min)
        set(Calendar.SECOND, 0); timeInMillis
    }

    /**
     * Describes one pledged item. compounding is copied to SubEntry.compoundingMonths. paid sets
     * cross and a settledAt date. A payment above zero adds one Payment against the loan's
     * sub-entry.
     */
    private data class Loan(
        val item: String,
        val purity: String,
        val grams: Double,
        val amount: Double,
        val rate: Double,
        val since: Long,
        val compounding: Int = 12,
        val paid: Boolean = false,
        val payment: Double = 0.0,
    )

    /** Currently seeds nothing. */
    suspend fun seedIfEmpty(repo: KhataRepository) {
    }

    /**
     * Each sub-entry and payment refers to the customer id and entry id written just before it, so
     * the calls run customer, entry, sub-entry, then payment.
     */
    private fun seedGirvi(repo: KhataRepository) {
        // Each pair holds name, town and phone, mapped to that customer's loans. There are seven
        // customers with nine loans, and only the first two customers have two loans each.
        val data = listOf(
            Triple("Mahesh Yadav", "Sanwer", "9800000101") to listOf(
                Loan("Necklace", "22K", 32.5, 100_000.0, 2.0, day(2026, 5, 2), payment = 10_000.0),
                Loan("Earrings", "22K", 8.2, 20_000.0, 2.0, day(2026, 5, 2)),
            ),
            Triple("Ramesh Kumar", "Indore", "9800000121") to listOf(
                Loan("Chain", "22K", 18.4, 50_000.0, 2.0, day(2026, 6, 12)),
                Loan("Bangle", "22K", 12.1, 30_000.0, 1.5, day(2026, 1, 8), paid = true),
            ),
            Triple("Kamla Bai", "Depalpur", "9800000133") to listOf(
                Loan("Mangalsutra", "22K", 11.3, 32_000.0, 2.0, day(2026, 8, 5)),
            ),
            Triple("Sunita Devi", "Rampur", "9800000145") to listOf(
                Loan("Mangalsutra", "22K", 21.35, 80_000.0, 1.5, day(2026, 11, 28)),
            ),
            Triple("Gopal Sharma", "Dewas", "9800000157") to listOf(
                Loan("Anklet", "Silver", 145.0, 9_000.0, 3.0, day(2025, 11, 20), compounding = 0),
            ),
            Triple("Pooja Verma", "Ujjain", "9800000169") to listOf(
                Loan("Ring", "22K", 6.8, 25_000.0, 2.0, day(2026, 10, 1)),
            ),
            Triple("Arjun Jain", "Mhow", "9800000171") to listOf(
                Loan("Coin", "24K", 10.0, 40_000.0, 1.5, day(2026, 3, 15), paid = true),
            ),
        )
        // ci gives customer ids demo-c0 through demo-c6, in list order.
        data.forEachIndexed { ci, (cm, loans) ->
            val cid = "demo-c$ci"
            // The Triple splits by position, so the second value, the village, goes into
            // customerTown.
            val (name, village, phone) = cm
            // time is the earliest loan date; minOf throws on an empty loan list, so each
            // customer needs at least one loan.
            repo.upsertCustomer(
                Customer(
                    id = cid, customerName = name, customerTown = village, number = phone,
                    time = loans.minOf { it.since },
                ),
            )
            // ei restarts at 0 for each customer, so entry ids are only unique together with ci.
            loans.forEachIndexed { ei, ln ->
                val eid = "demo-e$ci-$ei"
                // The entry id and sub-entry id share the same suffix. For example, the second
                // loan of the first customer gets demo-e0-1 and demo-s0-1.
                val sid = "demo-s$ci-$ei"
                // jewellery joins purity and item, for example "22K Necklace", and cross mirrors
                // the paid flag.
                repo.upsertEntry(
                    cid,
                    Entry(
                        id = eid,
                        amount = ln.amount,
                        jewellery = "${ln.purity} ${ln.item}",
                        cross = ln.paid,
                        time = ln.since,
                        itemType = ln.item,
                        weightGrams = ln.grams,
                        purity = ln.purity,
                    ),
                )
                // The interest rate goes in as a separate argument, not a SubEntry field. An open
                // loan keeps settledAt at 0L, and all paid loans share one closing day.
                repo.upsertSubEntry(
                    cid, eid,
                    SubEntry(
                        id = sid,
                        amount = ln.amount,
                        compoundingMonths = ln.compounding,
                        cross = ln.paid,
                        time = ln.since,
                        settledAt = if (ln.paid) day(2026, 9, 20) else 0L,
                    ),
                    ln.rate,
                )
                // Only Mahesh Yadav's necklace has a payment (10,000). So exactly one Payment is
                // written, dated 2 Sept 2026 and linked to sub-entry demo-s0-0.
                if (ln.payment > 0) {
                    // The payment names its sub-entry through subEntryId and is also filed under
                    // the same customer and entry ids.
                    repo.addPayment(
                        cid, eid,
                        Payment(
                            subEntryId = sid, amount = ln.payment,
                            time = day(2026, 9, 2),
                        ),
                    )
                }
            }
        }
    }

    /** Shop-mode sample: rates, stock, invoices past + today, an estimate. */
    private fun seedShop(repo: KhataRepository) {
        // Gold rate around 10,200 with pure = 10,200, derived by purity
        repo.saveRates(
            ShopCalculator.purityFactor.map { (p, f) ->
                MetalRate(p, kotlin.math.round(10_200 * f), System.currentTimeMillis())
            } + listOf(
                MetalRate("Silver", 112.0, System.currentTimeMillis()),
                MetalRate("Silver Desi", 104.0, System.currentTimeMillis()),
            ),
        )

        // tagNo pads 420 + id to four digits, so id 7 gives "0427". A sold item links to
        // demo-inv1, the only invoice that passes stockUpdates.
        fun stock(
            id: Int, tag: String, category: String, purity: String,
            gross: Double, wastage: Double, mType: String, mValue: Double,
            huid: String, price: Double, sold: Boolean = false,
        ) = StockItem(
            id = "demo-st$id", tagNo = "%04d".format(420 + id), name = tag,
            category = category, purity = purity,
            grossWeight = gross, wastagePercent = wastage,
            makingType = mType, makingValue = mValue,
            huid = huid, costPrice = price,
            status = if (sold) "SOLD" else "IN_STOCK",
            soldInvoiceId = if (sold) "demo-inv1" else "",
            time = day(2026, 11, 3 + id),
        )
        // Ids 1 to 7 give tags 0421 to 0427 and stock dates of 4 to 10 Nov 2026. The list also
        // holds the sold bangle (id 1), whose status is SOLD.
        val inStock = listOf(
            stock(7, "Ring", "Ring", "22K", 6.42, 0.3, "PER_GRAM", 900.0, "A1B2C3", 58_000.0),
            stock(1, "Bangle pair", "Bangle", "22K", 24.100, 0.0, "PERCENT", 12.0, "K7M2Q9", 228_000.0, sold = true),
            stock(2, "Rani haar", "Necklace", "22K", 38.5, 1.2, "PERCENT", 14.0, "N4P8R2", 360_000.0),
            stock(3, "Jhumka", "Earrings", "18K", 7.800, 0.6, "PER_GRAM", 1100.0, "E5T1W6", 56_000.0),
            stock(4, "Rope chain", "Chain", "22K", 15.2, 0.0, "PER_GRAM", 700.0, "C9H3L5", 145_000.0),
            stock(5, "Payal", "Anklet", "Silver", 120.0, 0.0, "FIXED", 600.0, "", 13_000.0),
            stock(6, "Laxmi coin", "Coin", "24K", 10.0, 0.0, "FIXED", 300.0, "G2D6F8", 101_000.0),
        )
        // Every item is stored before any invoice is saved, including the bangle that demo-inv1
        // refers to.
        inStock.forEach { repo.upsertStock(it) }

        // first() throws if no item matches. demo-st1 is in the list above, so the lookup finds
        // the bangle.
        val bangleStock = inStock.first { it.id == "demo-st1" }

        // Invoice #1042: today's bangle sale with one old-gold exchange
        repo.saveInvoice(
            Invoice(
                id = "demo-inv1", number = 1042, kind = "SALE",
                customerName = "Sunita Devi", customerPhone = "9800000145",
                customerAddress = "Rampur",
                lines = listOf(
                    InvoiceLine(
                        stockId = bangleStock.id, tagNo = bangleStock.tagNo,
                        description = bangleStock.name, category = bangleStock.category,
                        purity = "22K", grossWeight = 24.1, netWeight = 24.1,
                        rate = 9343.0, makingType = "PERCENT", makingValue = 12.0,
                        huid = bangleStock.huid, costPrice = bangleStock.costPrice,
                    ),
                ),
                oldGold = listOf(
                    OldGoldLine("Old chain", "22K", 4.4, 9_343.0, 7.5),
                ),
                payments = listOf(InvoicePayment(id = "demo-p1", amount = 200_000.0, mode = "UPI", time = todayAt(10, 30))),
                time = todayAt(10, 30),
            ),
            stockUpdates = listOf(bangleStock),
        )

        // Older sample invoices
        val pastBills = listOf(
            Triple(1038, "Pooja Verma", day(2026, 11, 22)) to Triple("Gold chain", 12.4, 0.0),
            Triple(1039, "Arjun Jain", day(2026, 11, 26)) to Triple("Ring", 5.8, 0.0),
            Triple(1040, "Kavita Rathore", day(2026, 12, 1)) to Triple("Necklace", 28.2, 0.0),
            Triple(1041, "Manoj Patel", day(2026, 12, 2)) to Triple("Earrings", 9.6, 0.0),
        )
        // i runs from 0 to 3 and sets both the ids (demo-inv-past0 to 3, demo-pp0 to 3) and the
        // payment mode taken from the four-entry list.
        pastBills.forEachIndexed { i, (meta, item) ->
            val (no, name, at) = meta
            // The third value of each item Triple is 0.0 for every bill and is discarded.
            val (iName, gross, _) = item
            // The payment rounds total × 1.12 × 1.03. For 12.4 g that is 115,853.2, then
            // 129,755.584, then 133,648.25, which rounds to 133,648.
            val total = gross * 9343.0
            // An empty stockUpdates means these bills change no stock item, and their lines carry
            // no stockId or tagNo.
            repo.saveInvoice(
                Invoice(
                    id = "demo-inv-past$i", number = no, kind = "SALE",
                    customerName = name,
                    lines = listOf(
                        InvoiceLine(
                            description = iName, category = iName,
                            purity = "22K", grossWeight = gross, netWeight = gross,
                            rate = 9343.0, makingType = "PERCENT", makingValue = 12.0,
                        ),
                    ),
                    payments = listOf(
                        InvoicePayment(
                            id = "demo-pp$i",
                            amount = kotlin.math.round(total * 1.12 * 1.03),
                            mode = listOf("Cash", "UPI", "Card", "UPI")[i], time = at,
                        ),
                    ),
                    time = at,
                ),
                stockUpdates = emptyList(),
            )
        }

        // Monthly sample bills, July to November
        val sampleBills = mapOf(
            7 to listOf(14.0, 22.5, 18.0),
            8 to listOf(16.0, 25.0, 21.5),
            9 to listOf(19.0, 27.0, 24.0, 12.0),
            10 to listOf(31.0, 26.0, 22.0, 18.5),
            11 to listOf(28.0, 33.5, 21.0),
        )
        // billNo starts at 1000 and goes up once per bill. mapOf keeps insertion order, so the 17
        // bills run from July to November as numbers 1000 to 1016.
        var billNo = 1000
        sampleBills.forEach { (month, weights) ->
            weights.forEachIndexed { k, w ->
                val at = day(2026, month, 4 + k * 7)
                // k is at most 3, so each month's bills fall on days 4, 11, 18 and 25, and k % 4
                // in the lists below equals k. For 14.0 g: 14 × 9343 = 130,802, × 1.12 =
                // 146,498.24, × 1.03 = 150,893.19, which rounds to 150,893.
                val total = kotlin.math.round(w * 9343.0 * 1.12 * 1.03)
                repo.saveInvoice(
                    Invoice(
                        id = "demo-inv-m$billNo", number = billNo, kind = "SALE",
                        customerName = listOf("Rekha Soni", "Vijay Chouhan", "Neha Agrawal", "Suresh Malviya")[k % 4],
                        lines = listOf(
                            InvoiceLine(
                                description = listOf("Chain", "Bangles", "Necklace", "Ring")[k % 4],
                                category = listOf("Chain", "Bangle", "Necklace", "Ring")[k % 4],
                                purity = "22K", grossWeight = w, netWeight = w,
                                rate = 9343.0, makingType = "PERCENT", makingValue = 12.0,
                            ),
                        ),
                        payments = listOf(
                            InvoicePayment(
                                id = "demo-pm$billNo",
                                amount = total, mode = listOf("Cash", "UPI", "Card", "Bank")[k % 4],
                                time = at,
                            ),
                        ),
                        time = at,
                    ),
                    stockUpdates = emptyList(),
                )
                // The increment comes after the save, so the first bill uses 1000 for both its
                // number and the ids demo-inv-m1000 and demo-pm1000.
                billNo++
            }
        }

        // An open estimate
        repo.saveInvoice(
            Invoice(
                id = "demo-est1", number = 18, kind = "ESTIMATE",
                customerName = "Kavita Rathore",
                lines = listOf(
                    InvoiceLine(
                        description = "Rani haar", category = "Necklace",
                        purity = "22K", grossWeight = 38.5, netWeight = 37.3,
                        rate = 9343.0, makingType = "PERCENT", makingValue = 14.0,
                    ),
                ),
                time = day(2026, 12, 4),
            ),
            stockUpdates = emptyList(),
        )
    }
}
