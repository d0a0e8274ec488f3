package com.torvotor.ujkhataapp.core.utils

import com.torvotor.ujkhataapp.data.model.StockItem

/** Outcome of a stock count: unsold pieces found and missing, and scanned codes that matched nothing. */
data class AuditResult(
    val found: List<StockItem>,
    val missing: List<StockItem>,
    val unknown: List<String>,
) {
    /** Unsold pieces counted against. */
    val total: Int get() = found.size + missing.size
}
