/*
 * Status strings that StockItem.status is compared against; SOLD makes isSold true.
 */
package com.torvotor.ujkhataapp.data.model

object StockStatus {
    const val IN_STOCK = "IN_STOCK"
    const val SOLD = "SOLD"
}
