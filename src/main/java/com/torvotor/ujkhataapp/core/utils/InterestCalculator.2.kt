package com.torvotor.ujkhataapp.core.utils

fun Double.toIndianRupees(): String {
    if (this == 0.0) return "₹0"
    val parts = String.format("%.2f", this).split(".")
    val integerPart = parts[0].toLong()
    val decimalPart = parts[1]
    val s = integerPart.toString()
    val sb = StringBuilder()
    if (s.length <= 3) {
        sb.append(s)
    } else {
        sb.append(s.substring(0, s.length - 3))
        sb.append(",")
        sb.append(s.substring(s.length - 3))
    }
    // Group the digits left of the first comma in pairs, e.g. 1234567 → 12,34,567.
    var i = sb.length - 6
    while (i > 0) {
        sb.insert(i, ",")
        i -= 2
    }
    return "₹$sb.$decimalPart"
}
