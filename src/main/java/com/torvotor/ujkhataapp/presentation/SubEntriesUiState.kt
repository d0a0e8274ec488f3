package com.torvotor.ujkhataapp.presentation

import com.torvotor.ujkhataapp.data.model.Payment
import com.torvotor.ujkhataapp.data.model.SubEntry

/**
 * Holds a list of sub-entries along with a map of payment lists.
 */
data class SubEntriesUiState(
    val subEntries: List<SubEntry> = emptyList(),
    val paymentsMap: Map<String, List<Payment>> = emptyMap(),
    val isLoading: Boolean = true
)
