package com.torvotor.ujkhataapp.data.model

/**
 * State of a stock audit: the ids of [StockItem]s that were found and the
 * scanned codes that matched no item.
 */
data class StockAudit(
    var startedAt: Long = 0L,
    var foundIds: Set<String> = emptySet(),
    var unknownCodes: List<String> = emptyList(),
    var updatedAt: Long = 0L
) {
    /**
     * StockAudit has no id field of its own; this constant is its only id.
     */
    companion object {
        const val ID = "stock-audit"
    }
}
