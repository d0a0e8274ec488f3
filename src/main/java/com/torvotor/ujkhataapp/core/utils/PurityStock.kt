/*
 * Holds piece count, net weight and value for one purity label.
 */
package com.torvotor.ujkhataapp.core.utils

data class PurityStock(val purity: String, val pieces: Int, val netWeight: Double, val value: Double)
