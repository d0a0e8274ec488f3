package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.ShopCalculator

/**
 * Purchase — maal jo shop KHARIDTI hai, customer se ya dealer se (source).
 * Wajan, touch%, rate, amount aur kitna bhugtan hua (paid) track karta hai.
 */
data class Purchase(
    var id: String = "",
    var number: Int = 0,
    var source: String = PurchaseSource.CUSTOMER,  // CUSTOMER ya DEALER
    var partyName: String = "",
    var partyPhone: String = "",
    var partyId: String = "",
    var description: String = "",
    var purity: String = "22K",
    var grossWeight: Double = 0.0,
    var lessWeight: Double = 0.0,
    var touchPercent: Double = 0.0,
    var rate: Double = 0.0,
    var amount: Double = 0.0,
    var paid: Double = 0.0,              // kitna cash/bank diya
    var payMode: String = "Cash",
    var photoId: String = "",
    var notes: String = "",
    var time: Long = 0L,
    var updatedAt: Long = 0L
) {
    val isSilver: Boolean get() = ShopCalculator.isSilver(purity)
    /**
     * Clamped at zero when lessWeight exceeds grossWeight: gross 10, less 12 gives 0, so
     * fineWeight is 0 too.
     */
    val netWeight: Double get() = (grossWeight - lessWeight).coerceAtLeast(0.0)
    /** Shudh/fine wajan = net wajan x touch%. */
    val fineWeight: Double get() = netWeight * touchPercent / 100.0
    /**
     * Clamped at zero, so overpayment shows no due rather than a credit: amount 5000, paid 6000
     * gives 0.
     */
    val due: Double get() = (amount - paid).coerceAtLeast(0.0)
    val displayNumber: String get() = "PUR-$number"
}
