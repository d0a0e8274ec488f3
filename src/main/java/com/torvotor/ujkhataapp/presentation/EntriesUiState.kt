/*
 * Holds one customer's entries screen state, with sub-entries and payments grouped in maps under
 * string keys, and derives the visible entries from the search query on each read.
 */
package com.torvotor.ujkhataapp.presentation

import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.Entry
import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry

/**
 * Starts in loading with no customer; looking up a key with no stored list in either map yields
 * null.
 */
data class EntriesUiState(
    val customer: Customer? = null,
    val entries: List<Entry> = emptyList(),
    val subEntryMap: Map<String, List<SubEntry>> = emptyMap(),
    val paymentsMap: Map<String, List<Payment>> = emptyMap(),
    val isLoading: Boolean = true,
    val searchQuery: String = ""
) {
    /**
     * A blank query returns all entries; otherwise the matches keep their original order.
     */
    val filtered: List<Entry> get() =
        if (searchQuery.isBlank()) entries
        else entries.filter {
            // Case-insensitive substring test on jewellery, item type or purity, so query "22"
            // keeps an entry whose purity is "22K".
            it.jewellery.contains(searchQuery, ignoreCase = true) ||
                    it.itemType.contains(searchQuery, ignoreCase = true) ||
                    it.purity.contains(searchQuery, ignoreCase = true)
        }
}
