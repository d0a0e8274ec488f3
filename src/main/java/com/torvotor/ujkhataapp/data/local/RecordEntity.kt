/*
 * Room row storing any shop record as a kind tag plus a JSON data string, with an index on the
 * kind column.
 */
package com.torvotor.ujkhataapp.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "shop_records", indices = [Index("kind")])
data class RecordEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val data: String,
    val photoId: String,
    val time: Long,
    val updatedAt: Long
)
