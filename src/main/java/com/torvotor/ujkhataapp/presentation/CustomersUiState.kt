/*
 * Holds the customers screen's state as one immutable value and derives the visible list from it,
 * so a new search only needs a copy with a different query.
 */
package com.torvotor.ujkhataapp.presentation

import com.torvotor.ujkhataapp.data.model.Customer
import com.torvotor.ujkhataapp.data.model.CustomerSummary
import com.torvotor.ujkhataapp.data.model.PortfolioSummary

/**
 * The defaults describe the moment before data arrives: loading is on, both collections are empty
 * and there is no portfolio.
 */
data class CustomersUiState(
    val customers: List<Customer> = emptyList(),
    val isLoading: Boolean = true,
    val searchQuery: String = "",
    val portfolio: PortfolioSummary? = null,
    val customerSummaries: Map<String, CustomerSummary> = emptyMap()
) {
    /**
     * Recomputed on every read and never cached; a blank query such as "  " returns every customer
     * unchanged.
     */
    val filtered: List<Customer> get() =
        if (searchQuery.isBlank()) customers
        else customers.filter {
            // Case-insensitive substring match on name, town or number, so query "pur" keeps a
            // customer whose town is "Jaipur".
            it.customerName.contains(searchQuery, ignoreCase = true) ||
                    it.customerTown.contains(searchQuery, ignoreCase = true) ||
                    it.number.contains(searchQuery, ignoreCase = true)
        }
}
