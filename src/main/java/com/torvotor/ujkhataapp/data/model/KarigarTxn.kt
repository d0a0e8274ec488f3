package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.ShopCalculator

data class KarigarTxn(
    var id: String = "",
    var karigarId: String = "",
    var type: String = KarigarTxnType.ISSUE,   // ISSUE / RECEIVE / LABOUR / PAYMENT
    var description: String = "",              // e.g. "22k haar — ringe"
    var purity: String = "22K",
    var weight: Double = 0.0,                 // gram
    var touchPercent: Double = 0.0,           // tanch % — ISSUE/RECEIVE par
    var wastagePercent: Double = 0.0,         // waste % — ISSUE/RECEIVE par
    var pieces: Int = 0,                      // kitne piece — RECEIVE par
    var amount: Double = 0.0,                 // LABOUR / PAYMENT ke rupee
    var orderId: String = "",
    var time: Long = 0L,
    var updatedAt: Long = 0L
) {
    val isSilver: Boolean get() = ShopCalculator.isSilver(purity)
    /**
     * Only ISSUE and RECEIVE carry weight, touch and wastage; LABOUR and PAYMENT use amount. The
     * type is matched exactly, so any other string gives false.
     */
    val hasMetal: Boolean get() = type == KarigarTxnType.ISSUE || type == KarigarTxnType.RECEIVE
}
