package com.torvotor.ujkhataapp.core.utils

import com.torvotor.ujkhataapp.data.model.Invoice

/** An invoice together with the amount still due on it. */
data class DueBill(val invoice: Invoice, val due: Double)
