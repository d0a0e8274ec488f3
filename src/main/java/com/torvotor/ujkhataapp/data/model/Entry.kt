/*
 * Represents one Firestore ledger entry with jewellery details. Every field has a default so the
 * class gets a no-argument constructor, and it builds a readable detail line from those fields.
 */
package com.torvotor.ujkhataapp.data.model

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.torvotor.ujkhataapp.core.utils.t

/**
 * Document fields with no matching property here are ignored when read.
 */
@IgnoreExtraProperties
data class Entry(
    var id: String = "",
    var amount: Double = 0.0,
    var jewellery: String = "",
    var cross: Boolean = false,
    var notes: String = "",
    var time: Long = 0L,
    var updatedAt: Long = 0L,
    var itemType: String = "",       // canonical key from JewelleryOptions
    var weightGrams: Double = 0.0,
    var purity: String = "",        // canonical key from JewelleryOptions
    // Number of pieces; only shown in the detail line when more than 1.
    var pieces: Int = 1,
    var photoId: String = "",
) {
    /**
     * Kept out of the stored document. Blank or non-positive parts are skipped, so weight 5.5 with
     * two pieces and blank keys gives "5.50 g · 2 pcs".
     */
    @get:Exclude
    val detailLine: String
        get() = listOfNotNull(
            purity.takeIf { it.isNotBlank() }?.let { JewelleryOptions.label(it) },
            weightGrams.takeIf { it > 0 }?.let { t("%.2f g", "%.2f ग्राम", "%.2f g").format(it) },
            itemType.takeIf { it.isNotBlank() }?.let { JewelleryOptions.label(it) },
            pieces.takeIf { it > 1 }?.let { t("$it pcs", "$it नग", "$it pcs") },
        ).joinToString(" · ")
}
