/*
 * Stores each customer as one Room row with contact details, notes, an active flag and two
 * timestamps.
 */
package com.torvotor.ujkhataapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "customers")
data class CustomerEntity(

    @PrimaryKey val id: String,

    val customerName: String,
    val customerTown: String,

    val number: String,
    val email: String,

    val address: String,

    val notes: String,

    val isActive: Boolean,

    val time: Long,

    val updatedAt: Long,

    val photoId: String

)
