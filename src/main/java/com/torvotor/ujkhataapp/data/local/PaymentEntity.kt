/*
 * Room row for one payment, storing its customer, entry and sub-entry ids for filtering.
 */
package com.torvotor.ujkhataapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "payments")
data class PaymentEntity(
    @PrimaryKey val id: String,
    val customerId: String,
    val entryId: String,
    val subEntryId: String,
    val amount: Double,
    val note: String,
    val time: Long
)
