package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.model.Entry

/** An entry plus the customer it belongs to. */
data class EntryRow(
    val customerId: String,
    val entry: Entry,
)
