/*
 * Defines the Room table shop_stock, with one row per stock item keyed by its string id. Room maps
 * each constructor property to a column of the same name.
 */
package com.torvotor.ujkhataapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "shop_stock")
data class StockEntity(
    @PrimaryKey val id: String,
    val tagNo: String,
    val name: String,
    val category: String,
    val purity: String,
    val grossWeight: Double,
    val stoneWeight: Double,
    val stoneCharges: Double,
    val makingType: String,
    val makingValue: Double,
    val wastagePercent: Double,
    val huid: String,
    val pieces: Int,
    val costPrice: Double,
    val supplier: String,
    val photoId: String,
    val status: String,
    val soldInvoiceId: String,
    val notes: String,
    val time: Long,
    val updatedAt: Long,
)
