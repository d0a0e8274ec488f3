package com.torvotor.ujkhataapp.data.model

import com.torvotor.ujkhataapp.core.utils.Lang
import com.torvotor.ujkhataapp.core.utils.t

/** Preset item types and purities, with labels localised to Hindi, Hinglish or English. */
object JewelleryOptions {
    /**
     * customTypes drops only exact, case-sensitive matches of these strings.
     */
    val itemTypes = listOf("Necklace", "Chain", "Ring", "Bangle", "Earrings", "Mangalsutra", "Anklet", "Coin")

    /** Trimmed, non-blank entries of [used] that are not built-in types, deduplicated case-insensitively and sorted. */
    fun customTypes(used: List<String>): List<String> =
        used.map { it.trim() }.filter { it.isNotBlank() && it !in itemTypes }
            .distinctBy { it.lowercase() }.sorted()

    /**
     * Plain "Silver" has no short form in shortLabel and falls through to label.
     */
    val silverGrades = listOf("Silver", "Silver Desi", "Silver Fancy", "Silver Other")
    /** Purities cover every metal — karats for gold plus all silver grades. */
    val purities = listOf("24K", "23K", "22K", "20K", "18K", "14K") + silverGrades

    private val hindi = mapOf(
        "Necklace" to "हार", "Chain" to "चेन", "Ring" to "अंगूठी", "Bangle" to "चूड़ी",
        "Earrings" to "झुमके / बाली", "Mangalsutra" to "मंगलसूत्र", "Anklet" to "पायल", "Coin" to "सिक्का",
        "Other" to "अन्य", "Silver" to "चाँदी", "Silver Desi" to "देसी चाँदी",
        "Silver Fancy" to "फैंसी चाँदी", "Silver Other" to "अन्य चाँदी"
    )

    /**
     * Chain and Mangalsutra have no entry here, so label shows them as the English value.
     */
    private val hinglish = mapOf(
        "Necklace" to "Haar", "Ring" to "Angoothi", "Bangle" to "Choodi",
        "Earrings" to "Jhumke / Bali", "Anklet" to "Payal", "Coin" to "Sikka", "Other" to "Anya",
        "Silver" to "Chandi", "Silver Desi" to "Desi Chandi",
        "Silver Fancy" to "Fancy Chandi", "Silver Other" to "Anya Chandi"
    )

    // Sub-grade labels in English.
    private val english = mapOf(
        "Silver Desi" to "Desi Silver", "Silver Fancy" to "Fancy Silver",
        "Silver Other" to "Other Silver"
    )

    /**
     * Hindi is checked before Hinglish, and a value missing from the chosen map, such as a custom
     * type, is returned unchanged.
     */
    fun label(value: String): String = when {
        Lang.isHindi -> hindi[value] ?: value
        Lang.isHinglish -> hinglish[value] ?: value
        else -> english[value] ?: value
    }

    // Short labels for silver sub-grades; everything else uses the full label.
    fun shortLabel(value: String): String = when (value) {
        "Silver Other" -> t("Other", "अन्य", "Anya")
        "Silver Fancy" -> t("Fancy", "फैंसी", "Fancy")
        "Silver Desi" -> t("Desi", "देसी", "Desi")
        else -> label(value)
    }
}
