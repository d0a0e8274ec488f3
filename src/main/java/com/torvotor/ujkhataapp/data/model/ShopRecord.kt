/*
 * Immutable record pairing a kind and data string with a photo id and timestamps.
 */
package com.torvotor.ujkhataapp.data.model

data class ShopRecord(
    val id: String = "",
    val kind: String = "",
    val data: String = "",
    val photoId: String = "",
    val time: Long = 0L,
    val updatedAt: Long = 0L,
)
