package com.torvotor.ujkhataapp.data.local

/** A saved invoice. The lines, old gold and payments are each stored as a JSON string. */
data class InvoiceEntity(
    val id: String,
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
