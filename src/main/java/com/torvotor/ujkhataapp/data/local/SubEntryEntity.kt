/*
 * Defines the Room table sub_entries, where each row is keyed by a string id and points to a
 * customer and an entry by their ids.
 */
package com.torvotor.ujkhataapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sub_entries")
data class SubEntryEntity(
    @PrimaryKey val id: String,
    val customerId: String,
    val entryId: String,
    val amount: Double,
    val interestRate: Double,
    val compoundingMonths: Int,
    val cross: Boolean,
    val notes: String,
    val time: Long,
    val updatedAt: Long,
    val settledAt: Long
)
