/*
 * Stores each entry as one Room row, holding an amount and jewellery details such as weight,
 * purity and pieces, tied to a customer by customerId.
 */
package com.torvotor.ujkhataapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No foreign key is declared, so Room does not check customerId against the customers table.
 */
@Entity(tableName = "entries")
data class EntryEntity(
    @PrimaryKey val id: String,
    val customerId: String,
    val amount: Double,
    val jewellery: String,
    val cross: Boolean,
    val notes: String,
    val time: Long,
    val updatedAt: Long,
    val itemType: String,
    val weightGrams: Double,
    val purity: String,
    val pieces: Int,
    val photoId: String
)
