package com.torvotor.ujkhataapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved invoice. The lines, old gold and payments are each stored as a JSON string. */
@Entity(tableName = "shop_invoices")
data class InvoiceEntity(
    @PrimaryKey val id: String,
    val number: Int,
    val kind: String,
    val customerName: String,
    val customerPhone: String,
    val customerAddress: String,
    val customerGstin: String,
    val linesJson: String,
    val oldGoldJson: String,
    val paymentsJson: String,
    val discount: Double,
    val gstPercent: Double,
    val notes: String,
    val time: Long,
    val updatedAt: Long
)
