package com.torvotor.ujkhataapp.data.model

/** Kinds of [Invoice] document. */
object InvoiceKind {
    /**
     * Invoice.kind is compared to these exact strings, so changing a value changes how stored
     * kinds are read.
     */
    const val SALE = "SALE"
    const val ESTIMATE = "ESTIMATE"
}
