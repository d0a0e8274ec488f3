/*
 * Room row holding one per-gram rate for each purity, keyed by purity.
 */
package com.torvotor.ujkhataapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "shop_rates")
data class RateEntity(
    @PrimaryKey val purity: String,
    val ratePerGram: Double,
    val updatedAt: Long
)
