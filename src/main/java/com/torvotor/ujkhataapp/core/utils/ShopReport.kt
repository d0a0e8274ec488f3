package com.torvotor.ujkhataapp.core.utils

/** A business summary: today's and this month's figures, dues and stock. */
data class ShopReport(
    val todaySales: Double, val todayBills: Int, val todayCollected: Double,
    val monthSales: Double, val monthBills: Int, val monthCollected: Double,
    val monthGst: Double, val monthProfit: Double,
    val monthOldGoldWeight: Double, val monthOldGoldValue: Double,
    val totalDue: Double, val dueBills: Int,
    val stockPieces: Int, val stockValue: Double,
    val stockByPurity: List<PurityStock>,
    val deadItemsCount: Int, val oldItemsCount: Int, val lowItemsCount: Int,
    val topCategories: List<CategorySales>,
    val monthly: List<MonthlySales>,
)
