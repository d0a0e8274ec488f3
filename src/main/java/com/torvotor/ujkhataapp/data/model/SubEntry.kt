/*
 * Mutable sub-entry record holding amount, interest terms, notes and timestamps for Firestore
 * mapping.
 */
package com.torvotor.ujkhataapp.data.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Firestore skips document fields that have no matching property here.
 */
@IgnoreExtraProperties
data class SubEntry(
    var id: String = "",
    var amount: Double = 0.0,
    var interestRate: Double = 3.0,
    var compoundingMonths: Int = 12,
    var cross: Boolean = false,
    var notes: String = "",
    var time: Long = 0L,
    var updatedAt: Long = 0L,
    /** When the sub-entry was settled. 0 = still open. */
    var settledAt: Long = 0L,
)
