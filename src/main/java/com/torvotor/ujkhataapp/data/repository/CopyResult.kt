/*
 * Holds per-kind counts; stock, invoices and records default to zero when omitted.
 */
package com.torvotor.ujkhataapp.data.repository

data class CopyResult(
    val customers: Int,
    val entries: Int,
    val subEntries: Int,
    val payments: Int,
    val stock: Int = 0,
    val invoices: Int = 0,
    val records: Int = 0,
)
