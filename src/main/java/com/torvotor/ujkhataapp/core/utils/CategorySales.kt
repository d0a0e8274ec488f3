package com.torvotor.ujkhataapp.core.utils

/** Sales of one category: destructures as (category, amount, pieces, grams). */
data class CategorySales(
    val category: String,
    val amount: Double,
    val count: Int,
    val grams: Double,
)
