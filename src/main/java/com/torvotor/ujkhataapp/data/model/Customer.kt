/*
 * Holds a customer record for Firestore: every field has a default, and stored fields without a
 * matching property are ignored on read.
 */
package com.torvotor.ujkhataapp.data.model

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Customer(
    var id: String = "",
    var customerName: String = "",
    var customerTown: String = "",
    var number: String = "",
    var email: String = "",
    var address: String = "",
    var notes: String = "",
    var isActive: Boolean = true,
    var time: Long = 0L,
    var updatedAt: Long = 0L,
    var photoId: String = ""
) {
    /**
     * Excluded so Firestore neither writes nor reads this derived value.
     */
    @get:Exclude val initials: String get() {
        val parts = customerName.trim().split(" ").filter { it.isNotBlank() }
        return when {
            // Extra spaces are filtered out, so "ram  kumar das" gives "RK", a single word like
            // "sita" gives "SI", and a blank name gives "??".
            parts.size >= 2 -> "${parts[0].first()}${parts[1].first()}".uppercase()
            parts.isNotEmpty() -> parts[0].take(2).uppercase()
            else -> "??"
        }
    }
}
