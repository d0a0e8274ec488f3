/*
 * Holds one immutable snapshot of the shop screen's data and flags; updates come from copy(). The
 * defaults describe a first load, with isLoading true and every collection empty. inStock and
 * report are derived from the lists on each read, so they always match the current copy.
 */
package com.torvotor.ujkhataapp.presentation.shop

import com.torvotor.ujkhataapp.core.utils.ShopCalculator
import com.torvotor.ujkhataapp.core.utils.ShopReport
import com.torvotor.ujkhataapp.data.model.Invoice
import com.torvotor.ujkhataapp.data.model.Karigar
import com.torvotor.ujkhataapp.data.model.KarigarTxn
import com.torvotor.ujkhataapp.data.model.Purchase
import com.torvotor.ujkhataapp.data.model.ShopOrder
import com.torvotor.ujkhataapp.data.model.StockAudit
import com.torvotor.ujkhataapp.data.model.StockItem

/** [loadError]: load ke dauraan aayi galti ka sandesh, warna null. */
data class ShopUiState(
    val stock: List<StockItem> = emptyList(),
    val invoices: List<Invoice> = emptyList(),
    val rates: Map<String, Double> = emptyMap(),
    val ratesUpdatedAt: Long = 0L,
    val isLoading: Boolean = true,
    val karigars: List<Karigar> = emptyList(),
    val karigarTxns: List<KarigarTxn> = emptyList(),
    val orders: List<ShopOrder> = emptyList(),
    val purchases: List<Purchase> = emptyList(),
    val audit: StockAudit? = null,
    val loadError: String? = null
) {
    /**
     * Keeps items whose isSold is false, filtering again on every access.
     */
    val inStock: List<StockItem> get() = stock.filter { !it.isSold }
    /**
     * Calls ShopCalculator.report with invoices, stock and rates on each read; the result is not
     * cached.
     */
    val report: ShopReport get() = ShopCalculator.report(invoices, stock, rates)

    /** Kisi purity ka rate; nahi mila toh 0. */
    fun rateFor(purity: String): Double = rates[purity] ?: 0.0
}
