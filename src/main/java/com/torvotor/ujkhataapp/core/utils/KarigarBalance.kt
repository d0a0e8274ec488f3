package com.torvotor.ujkhataapp.core.utils

data class KarigarBalance(
    val goldGiven: Double,      // handed to the karigar
    val goldReceived: Double,   // received back from the karigar
    val goldWithKarigar: Double,
    val silverWithKarigar: Double,
    val labour: Double,
    val paid: Double,
    val moneyOwed: Double
) {
    /**
     * Settled when both metal balances are within 0.001 and money is within half a rupee, in
     * either direction.
     */
    val isSettled: Boolean
        get() = Math.abs(goldWithKarigar) < 0.001 &&
            Math.abs(silverWithKarigar) < 0.001 &&
            Math.abs(moneyOwed) < 0.5

    /** Gold still open either way, by the same 0.001 g margin as [isSettled]. */
    val hasGold: Boolean get() = Math.abs(goldWithKarigar) >= 0.001

    /** Money still open either way, by the same half-rupee margin as [isSettled]. */
    val hasMoney: Boolean get() = Math.abs(moneyOwed) >= 0.5
}
