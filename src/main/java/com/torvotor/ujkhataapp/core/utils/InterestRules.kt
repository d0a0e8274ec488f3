package com.torvotor.ujkhataapp.core.utils

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlin.math.ceil

/**
 * Shop-level interest rules:
 *   - minimum: the least interest always considered, even for a short due.
 *   - counting: the unit you "work in", as a CEILING — e.g. FULL_MONTH
 *     means a 1 month 15 day due is counted as 2 months.
 * Default is day-by-day with no minimum: charge exactly for elapsed days.
 */
data class InterestRules(
    val minimum: Period = Period.NONE,
    val counting: Period = Period.DAY
) {
    /**
     * months is the size of one unit. NONE and DAY are 0.0, so as a minimum they add nothing and
     * as counting they charge exact elapsed time.
     */
    enum class Period(val months: Double) {
        NONE(0.0),
        DAY(0.0),
        HALF_MONTH(0.5),
        FULL_MONTH(1.0);

        fun minimumLabel(): String = when (this) {
            NONE -> t("None", "कोई नहीं", "Koi nahi")
            HALF_MONTH -> t("15 days", "15 दिन", "15 din")
            FULL_MONTH -> t("1 month", "1 महीना", "1 mahina")
            DAY -> t("None", "कोई नहीं", "Koi nahi")
        }

        fun countingLabel(): String = when (this) {
            DAY -> t("Day by day", "दिन के हिसाब से", "Din ke hisaab se")
            HALF_MONTH -> t("Half months", "आधा महीना", "Aadha mahina")
            FULL_MONTH -> t("Full months", "पूरा महीना", "Poora mahina")
            NONE -> t("Day by day", "दिन के हिसाब से", "Din ke hisaab se")
        }
    }

    /** Months to actually charge interest for, given the true elapsed months. */
    fun chargedMonths(elapsed: Double): Double {
        // Nothing is charged for zero or negative elapsed time, even when a minimum is set.
        if (elapsed <= 0.0) return 0.0
        // With HALF_MONTH, 1.2 elapsed months gives ceil(2.4) = 3 halves, so 1.5 is charged.
        val counted = if (counting.months > 0.0) {
            // Round up to the next whole unit; the small epsilon keeps exact
            // multiples from being pushed up by floating-point error.
            ceil((elapsed / counting.months) - 1e-9) * counting.months
        } else {
            elapsed
        }
        val minimumMonths = minimum.months
        // The minimum only lifts short dues. With a FULL_MONTH minimum and day counting, 0.3
        // elapsed is charged as 1.0.
        return maxOf(counted, minimumMonths)
    }

    /** Readable one-liner for lists/reports. */
    val summary: String
        get() {
            // Both units at zero means plain day-by-day with no minimum.
            if (minimum.months == 0.0 && counting.months == 0.0) {
                return t("Day by day from the loan date", "लोन की तारीख से रोज़ के हिसाब से", "Loan ki tareekh se roz ke hisaab se")
            }
            val counted = counting.countingLabel().lowercase()
            return if (minimum.months == 0.0) {
                t("Counted in ", "गिनती: ", "Ginti: ") + counted
            } else {
                t("Min. ", "कम से कम ", "Kam se kam ") +
                    minimum.minimumLabel() +
                    t(", then ", ", फिर ", ", phir ") +
                    counted
            }
        }

    companion object {
        private const val PREFS = "ujkhata_interest_rules"
        private var appContext: Context? = null
        /**
         * This is Compose state, so screens reading current recompose after set().
         */
        private val currentState = mutableStateOf(InterestRules())

        val current: InterestRules get() = currentState.value

        /**
         * A missing or unrecognised stored name falls back to its default instead of throwing.
         */
        fun init(context: Context) {
            appContext = context.applicationContext
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            currentState.value = InterestRules(
                minimum = runCatching {
                    Period.valueOf(prefs.getString("minimum", null) ?: Period.NONE.name)
                }.getOrDefault(Period.NONE),
                counting = runCatching {
                    Period.valueOf(prefs.getString("counting", null) ?: Period.DAY.name)
                }.getOrDefault(Period.DAY)
            )
        }

        fun set(rules: InterestRules) {
            currentState.value = rules
            // Before init() has run, appContext is null, so the rules change only in memory and
            // are not saved.
            appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.edit()
                ?.putString("minimum", rules.minimum.name)
                ?.putString("counting", rules.counting.name)
                ?.apply()
        }
    }
}
