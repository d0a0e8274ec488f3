package com.torvotor.ujkhataapp.core.utils

/**
 * Preset compounding periods for a loan: every [months] months the unpaid interest joins the
 * principal. 0 months means simple interest (see [InterestCalculator.calculateBalance]).
 */
enum class CompoundingOption(
    val months: Int,
    val labelEn: String,
    val labelHi: String,
    val labelRomanized: String,
) {
    NONE(0, "Simple", "साधारण", "Simple"),
    MONTHLY(1, "Monthly", "हर महीने", "Har mahine"),
    QUARTERLY(3, "3 months", "3 महीने", "3 mahine"),
    HALF_YEARLY(6, "6 months", "6 महीने", "6 mahine"),
    YEARLY(12, "Yearly", "सालाना", "Saalana");

    companion object {
        /** The preset with exactly this month count, or null for a custom count. */
        fun presetFor(months: Int): CompoundingOption? = values().firstOrNull { it.months == months }

        /** The period as text for any month count, e.g. "12 months"; 0 or less is simple interest. */
        fun labelFor(months: Int): String = when {
            months <= 0 -> t(NONE.labelEn, NONE.labelHi, NONE.labelRomanized)
            months == 1 -> t("1 month", "1 महीने", "1 mahine")
            else -> t("$months months", "$months महीने", "$months mahine")
        }
    }
}
