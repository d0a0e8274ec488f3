package com.torvotor.ujkhataapp.data.local

/**
 * Generic row whose kind tells which JSON shape data holds.
 */
data class RecordEntity(
    val id: String,
    val kind: String,
    val data: String,
    val photoId: String,
    val time: Long,
    val updatedAt: Long
)
