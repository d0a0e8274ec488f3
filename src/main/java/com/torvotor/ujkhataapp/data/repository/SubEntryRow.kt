/*
 * Holds a sub-entry together with its customer and entry ids.
 */
package com.torvotor.ujkhataapp.data.repository

import com.torvotor.ujkhataapp.data.model.SubEntry

 data class SubEntryRow(
    val customerId: String,
    val entryId: String,
    val subEntry: SubEntry
)
