package com.torvotor.ujkhataapp.data.local

/**
 * A saved customer; data class equality compares every field, updatedAt included.
 */
data class CustomerEntity(

    val id: String,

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
