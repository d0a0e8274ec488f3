/*
 * Holds five record kind names as compile-time string constants, each value matching its name.
 */
package com.torvotor.ujkhataapp.data.model

/**
 * Record kinds as string constants.
 */
object RecordKind {
    const val AUDIT = "AUDIT"
    const val KARIGAR = "KARIGAR"
    const val KARIGAR_TXN = "KARIGAR_TXN"
    const val ORDER = "ORDER"
    const val PURCHASE = "PURCHASE"
}
