/*
 * Firestore-mapped payment record; default values give the no-argument constructor that Firestore
 * deserialization needs.
 */
package com.torvotor.ujkhataapp.data.model

import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Payment(
    var id: String = "",
    var subEntryId: String = "",
    var amount: Double = 0.0,
    var note: String = "",
    var time: Long = 0L
)
